/*
 * Handles a view click in one of two ways, chosen by the action code fixed at construction. Codes
 * 0 and 1 both close the AlertDialog held as target and pass the Intent payload to the activity's
 * openMap. Any other code first has the activity prepare its level picker, then closes the dialog
 * stored in the clicked view's tag, and then hands the String payload to the LevelPickerCallback
 * target.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.norveza.deliveryupload.MainActivity;

/**
 * The meaning of target and payload depends on action. In 0 and 1 they are an AlertDialog and a
 * map Intent. Otherwise they are a LevelPickerCallback and its String.
 */
public final class DialogActionListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;
    public final Object target;
    public final Object payload;

    public DialogActionListener(MainActivity activity, Object target, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ((AlertDialog) this.target).dismiss();
                this.activity.openMap((Intent) this.payload);
                return;
            case 1:
                ((AlertDialog) this.target).dismiss();
                this.activity.openMap((Intent) this.payload);
                return;
            default: {
                this.activity.prepareLevelPicker();
                // The tag may be null; then no dialog is dismissed, but the level picker is still
                // shown.
                DialogInterface dialog = (DialogInterface) view.getTag();
                if (dialog != null) {
                    dialog.dismiss();
                }
                ((LevelPickerCallback) this.target).showLevelPicker((String) this.payload);
                return;
            }
        }
    }
}
