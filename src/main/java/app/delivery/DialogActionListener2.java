/*
 * Handles a dialog click for MainActivity, choosing the action by the mode given at construction.
 * Mode 0 answers an unconfirmed arrival, 1 moves the active order's remaining boxes to the next
 * load, 2 resets the current customer, and 3 opens the app's system settings page. Any other value
 * clears the pending check key and the delivery list. Branches 1 and 2 load the delivery state for
 * the current mode, change it, save it and then redraw, reporting any exception as a localized
 * message.
 */
package app.delivery;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 2: {
                JSONObject state = this.activity.loadDeliveryState(this.activity.currentMode);
                try {
                    // A deep snapshot taken before any change, so applyResetResult sees the active
                    // order and lastCompleted as they were before the reset.
                    JSONObject stateCopy = new JSONObject(state.toString());
                    JSONObject active = state.optJSONObject("active");
                    String rut = active == null ? "" : active.optString("rut", "").trim();
                    JSONObject resetEvent = null;
                    // A server reset is queued only for an active order with a non-blank rut that
                    // is neither completed nor an exception; finished orders are cleared locally
                    // without one.
                    if (active != null && rut.length() > 0 && !MainActivity.isCompleted(active) && !MainActivity.isException(active)) {
                        JSONObject event = new JSONObject();
                        event.put("eventId", "android-reset-" + UUID.randomUUID().toString());
                        event.put("date", this.activity.getSelectedDate());
                        event.put("crewId", MainActivity.getCrewLabel(active));
                        event.put("stateCrewId", this.activity.getCrewId());
                        event.put("rut", rut);
                        event.put("customerKey", active.optString("customerKey", ""));
                        event.put("company", active.optString("company", ""));
                        String currentMode = this.activity.currentMode;
                        // Any mode other than shipping, including null, is sent as delivery.
                        event.put("mode", !"shipping".equals(currentMode) ? "delivery" : "shipping");
                        event.put("resetAt", System.currentTimeMillis());
                        event.put("updatedBy", this.activity.getOperatorName());
                        event.put("acknowledged", false);
                        // getOrCreateArray attaches the array to state, so the queued reset is
                        // saved with it below. The loop walks backwards so that removing an entry
                        // does not skip the next one, leaving only the newest reset queued for
                        // each delivery.
                        JSONArray pendingResets = MainActivity.getOrCreateArray("pendingServerResets", state);
                        for (int index = pendingResets.length() - 1; index >= 0; index--) {
                            JSONObject pending = pendingResets.optJSONObject(index);
                            if (pending != null && MainActivity.isSameDelivery(pending, event)) {
                                pendingResets.remove(index);
                            }
                        }
                        pendingResets.put(event);
                        resetEvent = event;
                    }
                    // Runs only when there was something to clear: an active order, or a
                    // lastCompleted in the snapshot.
                    if (active != null || stateCopy.optJSONObject("lastCompleted") != null) {
                        this.activity.applyResetResult(stateCopy, resetEvent);
                    }
                    JSONArray history = state.optJSONArray("history");
                    // History entries for the reset delivery are dropped unless they are completed
                    // or exceptions. With no reset event every entry is kept, although null
                    // entries are dropped in either case.
                    if (history != null && rut.length() > 0) {
                        JSONArray keptHistory = new JSONArray();
                        for (int i = 0; i < history.length(); i++) {
                            JSONObject entry = history.optJSONObject(i);
                            if (entry != null && (resetEvent == null || !MainActivity.isSameDelivery(resetEvent, entry) || MainActivity.isCompleted(entry) || MainActivity.isException(entry))) {
                                keptHistory.put(entry);
                            }
                        }
                        state.put("history", keptHistory);
                    }
                    Object nullValue = JSONObject.NULL;
                    state.put("active", nullValue);
                    state.put("lastCompleted", nullValue);
                    state.put("blankAfterReset", true);
                    this.activity.saveDeliveryState(state);
                    this.activity.saveCheckState(null);
                    // Removing the queued submit and poll runnables keeps either of them from
                    // running after the reset.
                    this.activity.mainHandler.removeCallbacks(this.activity.submitTask);
                    this.activity.mainHandler.removeCallbacks(this.activity.pollTask);
                    this.activity.pendingCallbacks.clear();
                    TextView inputField = this.activity.inputField;
                    if (inputField != null) {
                        inputField.setText("");
                    }
                    this.activity.lastCheckKey = "";
                    this.activity.awaitingSync = false;
                    this.activity.pendingCount++;
                    this.activity.customerModes.clear();
                    this.activity.deliveryList.clear();
                    this.activity.deviceLabel = "";
                    this.activity.lastRefreshMillis = 0L;
                    this.activity.continuousAddress = "";
                    this.activity.lastScanKeyTime = 0L;
                    this.activity.photoType = "box";
                    this.activity.awaitingCameraResult = false;
                    this.activity.cancelled = false;
                    // The cancel button is re-enabled only when prefs exist and the cache is
                    // valid; otherwise its state is left as it was.
                    if (this.activity.cancelButton != null && this.activity.prefs != null && this.activity.isCacheValid()) {
                        this.activity.cancelButton.setEnabled(true);
                    }
                    this.activity.renderActiveOrder();
                    this.activity.showMessage(this.activity.pickLocalizedText("已清除当前客户，等待扫码。", "Cliente borrado; listo para escanear."));
                    this.activity.refreshOrderUi();
                    // The flush runs last, after the state holding the queued event has been
                    // saved, and only when a reset event was created.
                    if (resetEvent != null) {
                        this.activity.flushPendingReset();
                    }
                } catch (Exception e) {
                    // Whatever was saved before the failure stays saved; later steps are skipped.
                    this.activity.showMessage(this.activity.pickLocalizedText("重置批次失败：", "No se pudo reiniciar el lote: ")
                            + e.getMessage());
                }
                return;
            }
            case 3:
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: URI names this app, so the details page opens for it; if no
                    // screen can be started, the catch tells the user to allow the camera in
                    // system settings instead.
                    intent.setData(Uri.parse("package:" + this.activity.getPackageName()));
                    this.activity.startActivity(intent);
                } catch (Exception e) {
                    this.activity.showMessage(this.activity.pickLocalizedText("请在系统设置中允许相机权限。", "Permita la cámara desde los ajustes del sistema."));
                }
                return;
            case 1: {
                JSONObject state = this.activity.loadDeliveryState(this.activity.currentMode);
                JSONObject active = state.optJSONObject("active");
                // With no active order nothing happens and no message is shown.
                if (active != null) {
                    try {
                        // Returns the number of boxes moved; zero or less means there is nothing
                        // to defer, and the state is left unsaved.
                        int boxCount = DeliveryScanner.deferRemainingBoxes(this.activity.getOperatorName(), active);
                        if (boxCount <= 0) {
                            this.activity.showMessage(this.activity.pickLocalizedText("没有可安排下次装车的剩余箱子。", "No quedan cajas para programar."));
                            return;
                        }
                        this.activity.fillOperatorFields(active);
                        active.put("updatedAt", System.currentTimeMillis());
                        state.put("active", active);
                        this.activity.saveDeliveryState(state);
                        this.activity.saveCheckState(null);
                        // Gets a deep copy, so the object stored in state is not shared with it;
                        // the render below reads the saved state back.
                        this.activity.applyActiveOrder(new JSONObject(active.toString()), true);
                        this.activity.renderOrder(this.activity.loadDeliveryState(this.activity.currentMode));
                        this.activity.refreshDisplay();
                        this.activity.showMessage(this.activity.pickLocalizedText("已安排下次装车：" + boxCount + " 箱。今日配送会显示当前进度。", "Próxima carga guardada: " + boxCount + " cajas. Entregas de hoy mostrará el progreso actual."));
                    } catch (Exception e) {
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of throwing.
                        this.activity.showMessage(this.activity.pickLocalizedText(
                                "安排下次装车失败：".concat(String.valueOf(e.getMessage())),
                                "No se pudo programar la próxima carga: ".concat(String.valueOf(e.getMessage()))));
                    }
                }
                return;
            }
            default:
                this.activity.lastCheckKey = "";
                this.activity.deliveryList.clear();
                this.activity.busy = false;
                this.activity.refreshOrderUi();
                return;
            case 0:
                this.activity.confirmDialogShown = false;
                this.activity.showMessage(this.activity.pickLocalizedText("未确认到达，暂不拍照。", "Llegada no confirmada; no se tomó la foto."));
                return;
        }
    }

    public DialogActionListener2(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
