/*
 * Runs one of fourteen follow-up actions, chosen by the kind code and passed in with a target
 * object whose fields supply the activity, dialog and data for that branch. ThermalStatusListener
 * posts kinds 0 and 10 to an activity's main handler, so those branches touch views and activity
 * state there. Several branches share one-element arrays through the target: a boolean flag makes
 * a dialog-close action run at most once, and a dialog slot holds the dialog to dismiss. A kind
 * outside 0 to 13 does nothing.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;


import org.json.JSONObject;

public final class ArrivalRunnable implements Runnable {
    /**
     * Picks the branch in run(); only 0 to 13 have an effect.
     */
    public final int kind;
    /**
     * Each branch casts this to the type it expects, so pairing a kind with the wrong target type
     * throws ClassCastException when run, not when constructed.
     */
    public final Object target;

    public ArrivalRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ThermalStatusListener thermalStatusListener = (ThermalStatusListener) this.target;
                // Nothing is shown once the scan activity is finishing, and a null hintText is
                // skipped too. The Spanish text asks the user to pause IR scanning and let the
                // terminal cool.
                if (!((DeliveryCheckScanActivity) thermalStatusListener.activity).isFinishing()) {
                    DeliveryCheckScanActivity deliveryCheckScanActivity = (DeliveryCheckScanActivity) thermalStatusListener.activity;
                    TextView textView = deliveryCheckScanActivity.hintText;
                    if (textView != null) {
                        textView.setText(deliveryCheckScanActivity.pickLocalizedText("\u8bbe\u5907\u6e29\u5ea6\u8fc7\u9ad8\uff0c\u8bf7\u6682\u505c\u7ea2\u5916\u626b\u63cf\u5e76\u8ba9\u624b\u6301\u673a\u964d\u6e29\u3002", "Temperatura alta: pause el escaneo IR y deje enfriar el terminal."));
                        return;
                    }
                    return;
                }
                return;
            case 1:
                DeliveryCheckTask deliveryCheckTask = (DeliveryCheckTask) this.target;
                if (!deliveryCheckTask.activity.isFinishing()) {
                    // Result code 3 with an empty intent is set before finish() so the calling
                    // activity receives it.
                    deliveryCheckTask.activity.setResult(3, new Intent());
                    deliveryCheckTask.activity.finish();
                    return;
                }
                return;
            case 2:
                ((LocationDialogListener) this.target).activity.startDeliveryPhotoCapture();
                return;
            case 3:
                ((PhotoUploadTask) this.target).activity.cancelled = false;
                if (((PhotoUploadTask) this.target).activity.stage == 3) {
                    ((PhotoUploadTask) this.target).activity.renderActiveOrder();
                    MainActivity.continuePhotoCapture(((PhotoUploadTask) this.target).activity);
                }
                ((PhotoUploadTask) this.target).activity.setActionsEnabled(true);
                return;
            case 4:
                ((LocationDialogClickListener2) this.target).activity.showLocationDialog(((LocationDialogClickListener2) this.target).location);
                return;
            case 5:
                // The flag stops this branch from running twice if several triggers fire. The
                // dialog slot may still be null if no dialog was stored, so dismiss is guarded.
                boolean[] handled = (boolean[]) ((BackgroundTask2) this.target).first;
                if (!handled[0]) {
                    handled[0] = true;
                    AlertDialog dialog = ((AlertDialog[]) ((BackgroundTask2) this.target).fourth)[0];
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    ((MainActivity) ((BackgroundTask2) this.target).fifth).showLocationDialog((String) ((BackgroundTask2) this.target).second);
                    return;
                }
                return;
            case 6:
                ((DialogShowListener) ((ButtonClickListener) this.target).target).dialog.dismiss();
                DialogShowListener locationDialogShowListener = (DialogShowListener) ((ButtonClickListener) this.target).target;
                locationDialogShowListener.activity.showLocationDialog(locationDialogShowListener.text);
                return;
            case 7:
                // Same guard as kind 5, but after dismissing, it runs the stored onDone callback
                // instead of opening a dialog.
                boolean[] done = ((DelayedDialogTask) this.target).cancelled;
                if (!done[0]) {
                    done[0] = true;
                    Dialog pendingDialog = ((DelayedDialogTask) this.target).dialogs[0];
                    if (pendingDialog != null) {
                        pendingDialog.dismiss();
                    }
                    ((DelayedDialogTask) this.target).onDone.run();
                    return;
                }
                return;
            case 8:
                ((DialogShowListener4) ((ButtonClickListener) this.target).target).dialog.dismiss();
                ((ArrivalRunnable) ((DialogShowListener4) ((ButtonClickListener) this.target).target).context).run();
                return;
            case 9:
                ((NetworkWatcher) this.target).activity.refreshNetworkState();
                ((NetworkWatcher) this.target).activity.setActionsEnabled(false);
                if (((NetworkWatcher) this.target).activity.stage == 3) {
                    ((NetworkWatcher) this.target).activity.renderActiveOrder();
                    return;
                }
                return;
            case 10:
                // The warning appears only at stage 3 in handheld mode; otherwise the thermal
                // change passes silently.
                if (((MainActivity) ((ThermalStatusListener) this.target).activity).stage == 3 && ((MainActivity) ((ThermalStatusListener) this.target).activity).isHandheldMode()) {
                    ((MainActivity) ((ThermalStatusListener) this.target).activity).showMessage(((MainActivity) ((ThermalStatusListener) this.target).activity).pickLocalizedText("设备温度过高，已降低扫描频率，请暂停红外扫描并让设备降温。", "Temperatura alta: reduzca el escaneo IR y deje enfriar el equipo."));
                    return;
                }
                return;
            case 11:
                BackgroundTask2 backgroundTask2 = (BackgroundTask2) this.target;
                // Only the exact value "shipping" picks the shipping wording; any other value,
                // null included, gives the delivery wording.
                String chineseText = "已保存。以后打印该客户贴纸会优先使用：".concat("shipping".equals((String) backgroundTask2.second) ? "托运" : "配送");
                String spanishText = "Guardado. Las pr\u00f3ximas etiquetas usar\u00e1n: ".concat("shipping".equals((String) backgroundTask2.second) ? "transporte" : "entrega");
                ((MainActivity) backgroundTask2.fifth).showMessage(((MainActivity) backgroundTask2.fifth).pickLocalizedText(chineseText, spanishText));
                return;
            case 12:
                ((MainActivity) ((SyncTask) this.target).host).showMessage((String) ((SyncTask) this.target).key);
                return;
            case 13:
                // Clears local delivery state for the payload JSON, then tells the user the record
                // is gone from the server and was removed from this phone.
                MainActivity.clearDeliveryState((MainActivity) ((SyncTask) this.target).host, (JSONObject) ((SyncTask) this.target).payload);
                ((MainActivity) ((SyncTask) this.target).host).showMessage(((MainActivity) ((SyncTask) this.target).host).pickLocalizedText("服务器中已没有这条记录，本机已清理。", "El registro ya no existe en el servidor; se limpió este teléfono."));
                return;
        }
    }
}
