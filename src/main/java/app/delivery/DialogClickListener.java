/*
 * Dialog click handler with two modes set by the constructor: one restores a driver name on the
 * activity, the other writes the tapped list index into a caller-owned int array.
 */
package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.MainActivity;

import java.io.Serializable;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Serializable payload;

    /**
     * The string array only bounds the index. The chosen index is written to selection[0] for the
     * caller to read after the dialog.
     */
    public DialogClickListener(String[] choices, int[] selection) {
        this.kind = 1;
        this.payload = choices;
        this.owner = selection;
    }

    public DialogClickListener(MainActivity mainActivity, String name) {
        // In kind 0, the which value is ignored, so any button using this listener restores the
        // name.
        this.kind = 0;
        this.owner = mainActivity;
        this.payload = name;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ((MainActivity) this.owner).restoreDriverName((String) this.payload);
                return;
            default:
                // Button presses send negative which values, and any index outside the choices
                // leaves selection[0] unchanged. For example, which 2 with three choices stores 2,
                // while which 3 is dropped.
                if (which >= 0 && which < ((String[]) this.payload).length) {
                    ((int[]) this.owner)[0] = which;
                    return;
                }
                return;
        }
    }
}
