package app.delivery;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.norveza.deliveryupload.MainActivity;


/**
 * Shared by two text fields. Mode 0 handles scanner input in handheld mode. Any other mode checks
 * whether the text is a delivery line.
 */
public final class SearchTextWatcher implements TextWatcher {
    public final int mode;
    public final MainActivity activity;

    public SearchTextWatcher(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    private final void ignoreChangeBefore(int i, int i2, int i3, CharSequence charSequence) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    private final void ignoreChangeStart(int i, int i2, int i3, CharSequence charSequence) {
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        switch (this.mode) {
            case 0:
                // Scanner input: run the lookup shortly after a long enough code has arrived.
                if (activity.isHandheldMode() && editable != null && editable.toString().trim().length() >= 8) {
                    Handler handler = activity.mainHandler;
                    MainActivityTask mainActivityTask = activity.lookupTask;
                    // Removing before posting debounces the lookup. Each new change restarts the
                    // 180 ms wait, so lookupTask runs once, 180 ms after the last keystroke.
                    handler.removeCallbacks(mainActivityTask);
                    handler.postDelayed(mainActivityTask, 180L);
                }
                return;
            default:
                // Empty or whitespace-only text never schedules anything.
                if (editable != null && editable.toString().trim().length() != 0) {
                    String cleanScan = MainActivity.cleanScanText(editable.toString());
                    // Only text that parses as a delivery line schedules submitTask. It is
                    // debounced the same way, with a 60 ms wait.
                    if (MainActivity.parseDeliveryLine(cleanScan) != null) {
                        Handler handler = activity.mainHandler;
                        MainActivityTask mainActivityTask = activity.submitTask;
                        handler.removeCallbacks(mainActivityTask);
                        handler.postDelayed(mainActivityTask, 60L);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    private final void ignoreChangeEnd(int i, int i2, int i3, CharSequence charSequence) {
    }

    private final void ignoreChangeCount(int i, int i2, int i3, CharSequence charSequence) {
    }
}
