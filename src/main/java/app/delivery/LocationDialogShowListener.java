package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

public final class LocationDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;

    public LocationDialogShowListener(MainActivity mainActivity, AlertDialog alertDialog, EditText editText) {
        this.activity = mainActivity;
        this.dialog = alertDialog;
        this.editText = editText;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        // Buttons only exist after the dialog is shown, so the listeners are attached here.
        // Replacing the default listener lets invalid input keep the dialog open.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new LocationDialogClickListener(this, 0));
        // The neutral button only gets a handler while continuous mode is active.
        if (this.activity.continuousActive) {
            this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new LocationDialogClickListener(this, 1));
        }
    }
}
