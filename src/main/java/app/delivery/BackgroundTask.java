/*
 * Runs one of two transport-options requests, chosen by kind, and hands the outcome to the owning
 * activity's mainHandler as an ActionRunnable. Kind 0 expects a DeliveryCheckScanActivity as
 * target and kind 1 a MainActivity. The JSON payload is the request input. The result code tells
 * the receiver which activity and which outcome it is: 5 or 6 for kind 0, 21 or 22 for kind 1.
 */
package app.delivery;

import android.app.Activity;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;


import org.json.JSONObject;

import delivery.tasks.ActionRunnable;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    /** Only stored here. */
    public boolean flag;

    /**
     * The activity must match kind, because run casts target to a concrete activity class, so a
     * mismatch throws ClassCastException.
     */
    public BackgroundTask(Activity activity, JSONObject payload, boolean flag, int kind) {
        this.kind = kind;
        this.target = activity;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Any kind other than 0 or 1 falls through the switch, so run posts nothing.
        switch (this.kind) {
            case 0:
                DeliveryCheckScanActivity deliveryCheckScanActivity = (DeliveryCheckScanActivity) this.target;
                try {
                    JSONObject options = DeliveryCheckScanActivity.fetchTransportOptions(deliveryCheckScanActivity, (JSONObject) this.payload);
                    // Success posts the options with code 5, and any exception posts the exception
                    // with code 6, so exactly one follow-up is queued for each run.
                    deliveryCheckScanActivity.mainHandler.post(new ActionRunnable(this, options, 5, false));
                    return;
                } catch (Exception e) {
                    deliveryCheckScanActivity.mainHandler.post(new ActionRunnable(this, e, 6, false));
                    return;
                }
            case 1:
                MainActivity mainActivity = (MainActivity) this.target;
                try {
                    // The request is built from three values: the activity's server URL, a URL
                    // built from the payload, and the operator id.
                    JSONObject optionsJson = mainActivity.requestFromServers(mainActivity.getServerUrl(), MainActivity.buildTransportOptionsUrl(mainActivity, (JSONObject) this.payload), mainActivity.getOperatorId());
                    mainActivity.mainHandler.post(new ActionRunnable(this, optionsJson, 21, false));
                    return;
                } catch (Exception e) {
                    mainActivity.mainHandler.post(new ActionRunnable(this, e, 22, false));
                    return;
                }
        }
    }
}
