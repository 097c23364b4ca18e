/*
 * Receives PowerManager thermal status changes and reacts only when the status differs from the
 * one last stored on the activity. Kind 0 stores it in the scan activity's thermalStatus, and any
 * other kind in MainActivity's selectedBox field. On a change to status 3 or above, it posts an
 * ArrivalRunnable to the activity's main handler, where the warning is shown.
 */
package app.delivery;

import android.app.Activity;
import android.os.PowerManager;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;

public final class ThermalStatusListener implements PowerManager.OnThermalStatusChangedListener {
    public final int kind;
    public final Activity activity;

    public ThermalStatusListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onThermalStatusChanged(int status) {
        switch (this.kind) {
            case 0:
                DeliveryCheckScanActivity deliveryCheckScanActivity = (DeliveryCheckScanActivity) this.activity;
                if (status != deliveryCheckScanActivity.thermalStatus) {
                    deliveryCheckScanActivity.thermalStatus = status;
                    // 3 is PowerManager.THERMAL_STATUS_SEVERE, and higher values are worse. Since
                    // repeats are filtered above, 3 then 4 posts twice, but 3 then 3 posts once.
                    if (status >= 3) {
                        deliveryCheckScanActivity.mainHandler.post(new ArrivalRunnable(0, this));
                        return;
                    }
                    return;
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.activity;
                // Compares and stores the status in the activity's selectedBox field, then posts
                // kind 10 under the same threshold rule.
                if (status != mainActivity.selectedBox) {
                    mainActivity.selectedBox = status;
                    if (status >= 3) {
                        mainActivity.mainHandler.post(new ArrivalRunnable(10, this));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
