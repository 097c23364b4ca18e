/*
 * Click handler for one pending location entry, with behaviour fixed by the constructor used. Kind
 * 0 gives success feedback, dismisses the held dialog if there is one, removes the entry and then
 * schedules a lookup for the address. Kind 1 opens a localized "more actions" dialog with one
 * item. It hands that item to a LocationDialogListener of kind 2, passing the same activity,
 * address, entry and dialog holder so the follow-up action works on the same data.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.norveza.deliveryupload.MainActivity;


public final class LocationActionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final PendingLocation location;
    public final String address;
    public final AlertDialog[] dialogs;

    public LocationActionListener(MainActivity mainActivity, AlertDialog[] dialogs, PendingLocation locationEntry, String address) {
        this.kind = 0;
        this.activity = mainActivity;
        this.dialogs = dialogs;
        this.location = locationEntry;
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.vibrateSuccess();
                // dialogs is a shared one-slot holder whose slot can still be null when the click
                // arrives, so it is checked before dismissing.
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                MainActivity.removeLocation(activity, this.location);
                MainActivity.scheduleLookup(activity, this.address);
                return;
            // The constructors set kind to 0 or 1 only, so this branch handles kind 1.
            default:
                PendingLocation locationEntry = this.location;
                String titleText = activity.pickLocalizedText("货位更多操作", "Más acciones de ubicación");
                String cancelText = activity.pickLocalizedText("取消", "Cancelar");
                AlertDialog[] dialogHolder = this.dialogs;
                String address = this.address;
                AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle(titleText);
                String[] items = new String[1];
                items[0] = activity.pickLocalizedText("清除这个货位", "Retirar esta ubicación");
                title.setItems(items, new LocationDialogListener(activity, address, locationEntry, dialogHolder, 2)).setNegativeButton(cancelText, (DialogInterface.OnClickListener) null).show();
                return;
        }
    }

    /**
     * Only the parameter order tells this constructor apart from the first one, and it fixes kind
     * to 1.
     */
    public LocationActionListener(MainActivity mainActivity, PendingLocation locationEntry, String address, AlertDialog[] dialogs) {
        this.kind = 1;
        this.activity = mainActivity;
        this.location = locationEntry;
        this.address = address;
        this.dialogs = dialogs;
    }
}
