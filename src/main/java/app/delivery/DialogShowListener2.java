/*
 * When the AlertDialog is shown, its positive button gets a ButtonClickListener with action 6 and
 * this listener. That handler can then reach the dialog, input field, shared selection array, item
 * and values. The listener is attached on show because AlertDialog.getButton returns null until
 * the dialog is shown.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

import org.json.JSONObject;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {

    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText input;
    public final int[] selection;
    public final JSONObject item;
    public final String[] values;

    public DialogShowListener2(MainActivity activity, AlertDialog dialog, EditText input, int[] selection, JSONObject item, String[] values) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
        this.selection = selection;
        this.item = item;
        this.values = values;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        View button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null) {
            return;
        }
        // Setting the View's own click listener replaces the dialog's default handler, so the
        // dialog no longer closes by itself when this button is pressed.
        button.setOnClickListener(new ButtonClickListener(6, this));
    }
}
