package app.delivery;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

/**
 * Editor-action listener whose behaviour is picked by kind. target must be a
 * DeliveryCheckScanActivity for kind 0.
 */
public final class SearchSubmitListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public SearchSubmitListener(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean callSubmitEditText;
        switch (this.kind) {
            case 0:
                // event is null for most IME actions, so the Enter key check guards against null.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    callSubmitEditText = true;
                } else {
                    callSubmitEditText = false;
                }
                if (callSubmitEditText) {
                    DeliveryCheckScanActivity.submitEditText((DeliveryCheckScanActivity) this.target);
                }
                // Returning false leaves other actions to the default editor handling.
                return callSubmitEditText;
        }
        return false;
    }
}
