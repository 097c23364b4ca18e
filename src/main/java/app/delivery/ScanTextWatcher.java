package app.delivery;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;


public final class ScanTextWatcher implements TextWatcher {
    public final int kind;
    public final KeyEvent.Callback target;

    /**
     * Kind 0 expects a DeliveryCheckScanActivity target. A wrong type fails with
     * ClassCastException on the first edit.
     */
    public ScanTextWatcher(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int charSequence2, int charSequence3, int charSequence4) {
        int ignored = kind;
    }

    private void handleAfterText(Editable ignored) {}

    private void handleChanged(int numChanged, int startBefore, int lengthBefore, CharSequence ignored) {}

    private void handleAfter(int numChanged, int startBefore, int lengthBefore, CharSequence ignored) {}

    private void handleBefore(int startBefore, int lengthBefore, int countAfter, CharSequence ignored) {}

    @Override
    public final void onTextChanged(CharSequence charSequence, int numChanged, int startBefore, int lengthBefore) {
        switch (kind) {
            case 0: {
                break;
            }
        }
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0: {
            if (editable != null) {
                String rawText = editable.toString();
                DeliveryCheckScanActivity host = (DeliveryCheckScanActivity) target;
                String cleaned = DeliveryCheckScanActivity.cleanScanText(rawText);
                // Only text that is non-empty after cleaning and parses as a scan code schedules a
                // save.
                if (cleaned.length() != 0 && DeliveryCheckScanActivity.parseScanCode(DeliveryCheckScanActivity.cleanScanText(editable.toString())) != null) {
                    Handler mainHandler = host.mainHandler;
                    DeliveryCheckTask pendingSaveTask = host.pendingSaveTask;
                    // Removing before posting debounces rapid edits. The save runs once, 60 ms
                    // after the last parsable change.
                    mainHandler.removeCallbacks(pendingSaveTask);
                    mainHandler.postDelayed(pendingSaveTask, 60L);
                }
            }
                return;
            }
            default:
        }
    }

}
