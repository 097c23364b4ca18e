/*
 * Handles a tap in a dialog about one order JSON. Code 0 maps the first option to resetState and
 * the second to a delete confirmation. Code 1 offers the confirmation only on the first option.
 * Any other code carries out the deletion: it builds a delete-check request and runs a SyncTask
 * with code 10 on the background executor.
 */
package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.MainActivity;

import org.json.JSONObject;

public final class OptionDialogListener implements DialogInterface.OnClickListener {

    public final int action;
    public final MainActivity activity;
    public final JSONObject item;

    public OptionDialogListener(MainActivity activity, JSONObject item, int action) {
        this.action = action;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                MainActivity activity = this.activity;
                // which is the index of the tapped option; any other value does nothing.
                if (which == 0) {
                    activity.resetState();
                } else if (which == 1) {
                    MainActivity.confirmDelete(activity, this.item);
                }
                return;
            }
            case 1:
                if (which == 0) {
                    MainActivity.confirmDelete(this.activity, this.item);
                }
                return;
            default: {
                MainActivity activity = this.activity;
                JSONObject item = this.item;
                String mode = "shipping";
                // Any mode other than exactly "shipping", including a missing one, is sent as
                // "delivery".
                if (!"shipping".equals(item.optString("mode", ""))) {
                    mode = "delivery";
                }

                String batchKey = MainActivity.getBatchKey(item);
                String rut = item.optString("rut", "").trim();
                // Both the batch key and the trimmed RUT must be non-empty. Otherwise only an
                // error message is shown and no request is made.
                if (batchKey.length() != 0 && rut.length() != 0) {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("action", "delete-check");
                        request.put("date", activity.getSelectedDate());
                        request.put("batchKey", batchKey);
                        request.put("rut", rut);
                        request.put("company", item.optString("company", ""));
                        request.put("customerKey", item.optString("customerKey", ""));
                        request.put("mode", mode);
                        request.put("updatedBy", activity.getOperatorName());
                    } catch (Exception e) {
                        activity.showMessage(activity.pickLocalizedText("删除失败：无法准备删除请求。", "No se pudo preparar la eliminación."));
                        return;
                    }

                    // The progress message appears before the task is queued. The SyncTask
                    // receives both the request and the original item.
                    activity.showMessage(activity.pickLocalizedText("正在删除配送记录…", "Eliminando registro de entrega…"));
                    SyncTask task = new SyncTask(activity, request, item, 10);
                    activity.backgroundExecutor.execute(task);
                } else {
                    activity.showMessage(activity.pickLocalizedText("删除失败：记录缺少批次号或 RUT。", "No se puede eliminar: falta lote o RUT."));
                }
                return;
            }
        }
    }
}
