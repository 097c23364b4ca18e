/*
 * Lets a hardware key press submit a field: Enter or Tab on key-down sends the input, and other
 * keys pass through. Kind 0 runs a code lookup on MainActivity, kind 1 submits the keyboard input
 * on MainActivity, and any other kind submits the edit text on DeliveryCheckScanActivity. The cast
 * means the activity passed in must match its kind, or a ClassCastException is thrown.
 */
package app.delivery;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;

public final class EnterKeyListener implements View.OnKeyListener {
    public final int kind;
    /**
     * Held as a plain Activity because the kinds target different activity classes, and each
     * branch casts it.
     */
    public final Activity activity;

    public EnterKeyListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        boolean handled;
        switch (this.kind) {
            default: {
                handled = false;
                // Only ACTION_DOWN with KEYCODE_ENTER or KEYCODE_TAB counts.
                // Reacting to the down event alone keeps one keypress to one submit.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_TAB) return handled;
                // Returning true consumes the key, so Enter or Tab does not also add a line break
                // or move focus.
                DeliveryCheckScanActivity.submitEditText((DeliveryCheckScanActivity)this.activity);
                return true;
            }
            case 0: {
                handled = false;
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_TAB) return handled;
                // Kind 0 needs a MainActivity, whose code lookup runs on Enter or Tab.
                MainActivity.lookupCodeInput((MainActivity)this.activity);
                return true;
            }
            case 1: {
                handled = false;
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_TAB) return handled;
                // Kind 1 also needs a MainActivity, but submits the keyboard input instead.
                MainActivity.submitKeyboardInput((MainActivity)this.activity);
                return true;
            }
        }
    }
}
