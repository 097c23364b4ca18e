/*
 * Handles the two driver-name dialog buttons. Kind 0 reads the typed name, normalizes it and
 * validates it. A valid name is saved, shown and reported through onDriverNameChanged. Any other
 * kind dismisses the dialog held in source and deletes all locations for the stored name.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;


public final class DriverNameClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object source;
    public final String name;

    /**
     * The type of source depends on i: it is an EditText for kind 0 and an AlertDialog array
     * otherwise. Here name is the previous driver name for kind 0 and the deletion key otherwise.
     */
    public DriverNameClickListener(MainActivity activity, Object source, String name, int i) {
        this.kind = i;
        this.activity = activity;
        this.source = source;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0: {
                String enteredText = ((EditText) this.source).getText().toString();
                String driverName = MainActivity.normalizeDriverName(enteredText);
                // The length check runs on the normalized text, so input that normalizes to empty
                // is rejected.
                if (driverName.length() != 0 && !MainActivity.isInvalidDriverName(driverName)) {
                    activity.saveDriverName(driverName);
                    activity.showDriverName(driverName);
                    activity.onDriverNameChanged();
                } else {
                    // Rejected: restore the previous name
                    activity.showMessage(activity.pickLocalizedText("\u53f8\u673a\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a", "El nombre del chofer no puede estar vac\u00edo"));
                    activity.showDriverName(this.name);
                }
                return;
            }
            // Every kind other than 0 takes this branch.
            default:
                activity.vibrateSuccess();
                Object dialogs = this.source;
                AlertDialog[] alertDialogArr = (AlertDialog[]) dialogs;
                // A null array, an empty array or a null slot 0 skips the dismiss, but the
                // deletion still runs.
                if (alertDialogArr != null && alertDialogArr.length > 0) {
                    Dialog dialog = alertDialogArr[0];
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                MainActivity.deleteAllLocations(activity, this.name);
                return;
        }
    }
}
