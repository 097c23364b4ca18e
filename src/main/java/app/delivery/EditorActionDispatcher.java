/*
 * Turns the keyboard's "done" action or an Enter key event on a text field into a submit. Kind 0
 * starts a code lookup on the activity, and any other kind submits the keyboard input field.
 */
package app.delivery;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

public final class EditorActionDispatcher implements TextView.OnEditorActionListener {
    public final int kind;
    public final MainActivity activity;

    public EditorActionDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled;
        switch (this.kind) {
            // Any kind other than 0 lands here and submits the keyboard input.
            default: {
                // keyEvent is null for plain IME actions, hence the check.
                handled = actionId == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (!handled) return false;
                MainActivity.submitKeyboardInput(this.activity);
                return handled;
            }
            // Kind 0 sends the same key test to the code lookup instead.
            case 0: {
                handled = actionId == EditorInfo.IME_ACTION_DONE || keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (!handled) return false;
                MainActivity.lookupCodeInput(this.activity);
            }
        }
        return handled;
    }
}
