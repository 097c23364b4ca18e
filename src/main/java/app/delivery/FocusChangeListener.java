/*
 * Tells the activity when a view loses focus. Only kind 0 acts; on focus loss it calls the
 * MainActivity focus-lost handler, and focus gains and other kinds do nothing.
 */
package app.delivery;

import android.view.KeyEvent;
import android.view.View;

import com.norveza.deliveryupload.MainActivity;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    /**
     * Held by the KeyEvent.Callback type, but kind 0 casts it to MainActivity, so it must be one
     * for that kind.
     */
    public final KeyEvent.Callback target;

    public FocusChangeListener(KeyEvent.Callback keyCallback, int kind) {
        this.kind = kind;
        this.target = keyCallback;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.kind) {
            case 0: {
                // Only the loss of focus matters, so a gain of focus returns at once.
                if (hasFocus) return;
                ((MainActivity)this.target).handleFocusLost();
                return;
            }
        }
    }
}
