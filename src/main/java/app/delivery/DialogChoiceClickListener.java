/*
 * Click handler that saves the given dialog's entry through MainActivity.saveDialogEntry, with a
 * tag chosen by mode.
 */
package app.delivery;

import android.app.AlertDialog;
import android.view.View;

import com.norveza.deliveryupload.MainActivity;

public final class DialogChoiceClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogChoiceClickListener(MainActivity mainActivity, AlertDialog alertDialog, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Mode 0 saves under "delivery". Every other mode value, not only 1, falls to the default
        // branch and saves under "shipping".
        switch (this.mode) {
            case 0:
                MainActivity.saveDialogEntry(this.activity, this.dialog, "delivery");
                return;
            default:
                MainActivity.saveDialogEntry(this.activity, this.dialog, "shipping");
                return;
        }
    }
}
