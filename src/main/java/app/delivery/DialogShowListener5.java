/*
 * Runs once its dialog is shown, when the dialog's buttons exist. Kind 0 passes the layout and
 * dialog to MainActivity.tagButtons. Any other kind replaces the positive button's click listener,
 * so a press goes to ButtonClickListener instead of the default dismiss.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.norveza.deliveryupload.MainActivity;


public final class DialogShowListener5 implements DialogInterface.OnShowListener {
    public final int kind;
    public final MainActivity activity;
    public final KeyEvent.Callback view;

    public DialogShowListener5(MainActivity activity, KeyEvent.Callback view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                MainActivity.tagButtons((LinearLayout) this.view, dialogInterface);
                break;
            default:
                ((AlertDialog) this.view).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(2, this));
                break;
        }
    }
}
