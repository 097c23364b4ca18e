/*
 * Stores the check-scan dialog's widgets and JSON objects so they can be handed to a
 * ButtonClickListener of kind 0 once the dialog is on screen. Binding happens in onShow because
 * the positive button only exists after the dialog is shown. A listener set directly on the button
 * replaces AlertDialog's own click handling, which would otherwise dismiss the dialog on every
 * press.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rewires the dialog's positive button once it is shown. A click then goes to ButtonClickListener kind 0
 * rather than the dialog's built-in handler.
 */
public final class CheckScanDialogShowListener implements DialogInterface.OnShowListener {
    public final EditText nameField;
    public final DeliveryCheckScanActivity activity;
    public final AlertDialog dialog;
    public final RadioGroup modeGroup;
    /**
     * entries and selectedEntries are shared by reference, so the click listener sees the caller's
     * lists, not copies.
     */
    public final ArrayList entries;
    public final ArrayList selectedEntries;
    public final JSONObject entryJson;
    public final EditText passwordField;
    public final JSONObject passwordJson;

    public CheckScanDialogShowListener(DeliveryCheckScanActivity activity,
            AlertDialog dialog, RadioGroup modeGroup,
            ArrayList entries, ArrayList selectedEntries,
            EditText nameField, JSONObject entryJson,
            EditText passwordField, JSONObject passwordJson) {
        this.activity = activity;
        this.dialog = dialog;
        this.modeGroup = modeGroup;
        this.entries = entries;
        this.selectedEntries = selectedEntries;
        this.nameField = nameField;
        this.entryJson = entryJson;
        this.passwordField = passwordField;
        this.passwordJson = passwordJson;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // getButton can return null before the dialog has created its views; the null check skips
        // rewiring in that case.
        View button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null) return;
        button.setOnClickListener(new ButtonClickListener(0, this));
    }
}
