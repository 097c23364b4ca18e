/*
 * Click handler for actions on a shelf location string, chosen by kind. Kind 0 dismisses the held
 * dialog and deletes all locations for the string. Kind 1 opens a localized menu whose single item
 * goes to a DriverNameClickListener of kind 1 with the same holder and location. Any other kind
 * dismisses the held dialog and builds a save dialog. It also creates one ArrivalRunnable, a fresh
 * dialog holder and a shared handled flag. These are wired into both the text action button and
 * the dialog's show listener.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.norveza.deliveryupload.MainActivity;


public final class LocationDialogClickListener2 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String location;
    public final AlertDialog[] dialogs;

    public LocationDialogClickListener2(MainActivity mainActivity, AlertDialog[] dialogs, String location, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.dialogs = dialogs;
        this.location = location;
    }

    @Override
    public void onClick(View view) {
        // The three-argument constructor always sets 1, so kind 0 and the default branch come only
        // from the four-argument constructor.
        switch (this.kind) {
            case 0:
                activity.vibrateSuccess();
                // The slot may be empty if no dialog has been stored yet, so dismiss runs only
                // when one exists.
                Dialog dialog = this.dialogs[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                MainActivity.deleteAllLocations(activity, this.location);
                return;
            case 1:
                AlertDialog.Builder title = new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("更多操作", "Más acciones"));
                String[] items = new String[1];
                items[0] = activity.pickLocalizedText("清除全部货位", "Retirar todas las ubicaciones");
                title.setItems(items, new DriverNameClickListener(activity, this.dialogs, this.location, 1)).setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), (DialogInterface.OnClickListener) null).show();
                return;
            default:
                activity.vibrateSuccess();
                Dialog heldDialog = this.dialogs[0];
                if (heldDialog != null) {
                    heldDialog.dismiss();
                }
                // The same callback instance goes to both DelayedDialogTask and
                // DialogShowListener4, so either path ends in the same follow-up.
                ArrivalRunnable taskRunnable = new ArrivalRunnable(4, this);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // Four dp of padding on the left, top and right, with none at the bottom.
                linearLayout.setPadding(activity.dpToPx(4), activity.dpToPx(4), activity.dpToPx(4), 0);
                // Stays empty until the dialog is created below. DelayedDialogTask reads it at
                // click time, not at construction.
                AlertDialog[] dialogHolder = new AlertDialog[1];
                // A one-element array so DelayedDialogTask holds a mutable flag by reference; it
                // starts false for each new dialog.
                boolean[] handled = {false};
                EditText locationInput = activity.createStyledEditText(activity.pickLocalizedText("输入货架位置", "Ingrese ubicación"), "");
                locationInput.setSelectAllOnFocus(false);
                // The field starts hidden.
                locationInput.setVisibility(View.GONE);
                linearLayout.addView(locationInput, activity.matchWidthParams());
                activity.addTextActionButton(linearLayout, locationInput, new DelayedDialogTask(activity, handled, this.location, locationInput, dialogHolder, taskRunnable));
                // Both buttons get null listeners here; the location string is shown as the dialog
                // message above the input layout.
                AlertDialog saveDialog = new AlertDialog.Builder(activity).setTitle(activity.pickLocalizedText("保存货架位置", "Guardar ubicación")).setMessage(this.location).setView(linearLayout).setPositiveButton(activity.pickLocalizedText("保存", "Guardar"), (DialogInterface.OnClickListener) null).setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), (DialogInterface.OnClickListener) null).create();
                dialogHolder[0] = saveDialog;
                // The listener is attached before show() so it is in place for the first show, and
                // it gets the dialog, the input field and the shared callback.
                saveDialog.setOnShowListener(new DialogShowListener4(activity, saveDialog, this.location, locationInput, taskRunnable, 1));
                saveDialog.show();
                return;
        }
    }

    /**
     * Fixes kind to 1, so the menu branch runs on click.
     */
    public LocationDialogClickListener2(MainActivity mainActivity, String location, AlertDialog[] dialogs) {
        this.kind = 1;
        this.activity = mainActivity;
        this.location = location;
        this.dialogs = dialogs;
    }
}
