/*
 * Handles dialog button clicks, with the action code choosing what happens. Codes 0 and 1 set the
 * scan activity's mode to "shipping" or "delivery". Code 2 defers the active load's remaining
 * boxes, then saves, schedules and redraws the state. Any other code treats target as a
 * LocationDialogListener: it dismisses that listener's dialog, removes its pending location, and
 * schedules a lookup with its text.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;


import org.json.JSONObject;

public final class DeliveryClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    /**
     * The type of target depends on i: it is a DeliveryCheckScanActivity for codes 0 to 2 and a
     * LocationDialogListener otherwise. A mismatch fails at the cast in onClick.
     */
    public DeliveryClickListener(int i, Object target) {
        this.action = i;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0:
                DeliveryCheckScanActivity.applyModeChoice((DeliveryCheckScanActivity) this.target, "shipping");
                return;
            case 1:
                DeliveryCheckScanActivity.applyModeChoice((DeliveryCheckScanActivity) this.target, "delivery");
                return;
            case 2:
                // Moves the remaining boxes of the active load to the next load
                DeliveryCheckScanActivity deliveryCheckScanActivity = (DeliveryCheckScanActivity) this.target;
                JSONObject stateObj = deliveryCheckScanActivity.loadState();
                JSONObject activeJson = stateObj.optJSONObject("active");
                // With no active load the click is ignored and shows no status.
                if (activeJson == null) {
                    return;
                }
                try {
                    int deferredCount = DeliveryScanner.deferRemainingBoxes(deliveryCheckScanActivity.operatorName(), activeJson);
                    // A count of zero or less leaves the stored state untouched and only reports
                    // that no boxes remain.
                    if (deferredCount <= 0) {
                        deliveryCheckScanActivity.showStatus(deliveryCheckScanActivity.pickLocalizedText("\u6ca1\u6709\u53ef\u5b89\u6392\u4e0b\u6b21\u88c5\u8f66\u7684\u5269\u4f59\u7bb1\u5b50\u3002", "No quedan cajas para programar."));
                        return;
                    }
                    // The updated active object is written back and persisted before the save is
                    // scheduled. The save receives a copy parsed from the JSON text, so later
                    // edits to activeJson cannot change what it holds.
                    stateObj.put("active", activeJson);
                    deliveryCheckScanActivity.persistState(stateObj);
                    deliveryCheckScanActivity.scheduleSave(new JSONObject(activeJson.toString()), true);
                    deliveryCheckScanActivity.refreshState(stateObj);
                    // The status text includes the deferred count, for example 4 boxes.
                    deliveryCheckScanActivity.showStatus(deliveryCheckScanActivity.pickLocalizedText("\u5df2\u5b89\u6392\u4e0b\u6b21\u88c5\u8f66\uff1a" + deferredCount + " \u7bb1\u3002\u4eca\u65e5\u914d\u9001\u4f1a\u663e\u793a\u5f53\u524d\u8fdb\u5ea6\u3002", "Próxima carga guardada: " + deferredCount + " cajas. Entregas de hoy mostrará el progreso actual."));
                    return;
                } catch (Exception e) {
                    // Any exception thrown after the defer call ends up here. Persisting or saving
                    // may already have run at that point, and nothing is rolled back.
                    deliveryCheckScanActivity.showStatus(deliveryCheckScanActivity.pickLocalizedText("\u5b89\u6392\u4e0b\u6b21\u88c5\u8f66\u5931\u8d25\uff1a" + deliveryCheckScanActivity.describeError(e), "No se pudo programar la próxima carga: " + deliveryCheckScanActivity.describeError(e)));
                    return;
                }
            // Every action code outside 0 to 2 reaches this branch.
            default:
                LocationDialogListener locationDialogListener = (LocationDialogListener) this.target;
                MainActivity mainActivity = locationDialogListener.activity;
                mainActivity.vibrateSuccess();
                AlertDialog[] alertDialogArr = (AlertDialog[]) locationDialogListener.payload;
                // The dialog sits in slot 0 of the payload array. A null array, an empty array or
                // a null entry skips the dismiss, and the location is still removed.
                if (alertDialogArr != null && alertDialogArr.length > 0) {
                    Dialog dialog = alertDialogArr[0];
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                // The location is removed before the lookup is scheduled.
                MainActivity.removeLocation(locationDialogListener.activity, (PendingLocation) locationDialogListener.detail);
                String lookupText = (String) locationDialogListener.subject;
                MainActivity.scheduleLookup(locationDialogListener.activity, lookupText);
                return;
        }
    }
}
