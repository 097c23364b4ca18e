/*
 * Responds to a cancelled dialog in one of two ways, chosen by the action code.
 */
package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

    // 0: reset confirm-dialog flag, otherwise: clear the pending check
    public final int action;
    public final MainActivity activity;

    public DialogCancelListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.action) {
            case 0:
                this.activity.confirmDialogShown = false;
                return;
            default: {
                MainActivity activity = this.activity;
                // All three fields are reset before refreshCheckStatus runs, so the refresh sees
                // no check key, an empty delivery list and busy set to false.
                activity.lastCheckKey = "";
                activity.deliveryList.clear();
                activity.busy = false;
                activity.refreshCheckStatus();
                return;
            }
        }
    }
}
