package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;

import com.norveza.deliveryupload.MainActivity;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The types of subject, detail and payload depend on action. In 0 they are target coordinates, the
 * current Location and the order JSON. In 1 they are two Strings and a Runnable. Otherwise they
 * are a String and a PendingLocation.
 */
public final class LocationDialogListener implements DialogInterface.OnClickListener {

    // 0: confirm arrival manually, 1: save a shelf location, otherwise: ask before clearing a shelf location
    public final int action;
    public final MainActivity activity;
    public final Serializable subject;
    public final Object detail;
    public final Object payload;

    public LocationDialogListener(MainActivity activity, Serializable subject, Object detail, Object payload, int action) {
        this.action = action;
        this.activity = activity;
        this.subject = subject;
        this.detail = detail;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                // The flag is cleared first so a later arrival prompt can be shown.
                activity.confirmDialogShown = false;
                double[] target = (double[]) this.subject;
                Location current;
                float distance;
                // -1 marks that no distance could be measured because the target or the current
                // fix is missing.
                if (target != null && (current = (Location) this.detail) != null) {
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0].
                    Location.distanceBetween(current.getLatitude(), current.getLongitude(), target[0], target[1], results);
                    distance = results[0];
                } else {
                    distance = -1.0F;
                }
                String note = activity.pickLocalizedText("司机人工确认到达", "Llegada confirmada manualmente por el conductor");
                activity.recordArrival((JSONObject) this.payload, (double[]) this.subject, (Location) this.detail, distance, "manual", "manual-confirmation", note);
                // Posted after the arrival is recorded, so it runs once this click has returned.
                activity.mainHandler.post(new ArrivalRunnable(2, this));
                return;
            }
            case 1:
                this.activity.saveShelfLocation((String) this.subject, (String) this.detail, (Runnable) this.payload);
                return;
            default: {
                MainActivity activity = this.activity;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Nothing is cleared here. Only the positive button, handled by
                // DeliveryClickListener action 3, goes on; cancel does nothing.
                builder.setTitle(activity.pickLocalizedText("确认清除货位？", "¿Retirar ubicación?"))
                        .setMessage((String) this.subject + " / " + ((PendingLocation) this.detail).shelfPosition)
                        .setPositiveButton(activity.pickLocalizedText("确认", "Confirmar"), new DeliveryClickListener(3, this))
                        .setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), null).show();
                return;
            }
        }
    }
}
