/*
 * Saves a delivery exception for the record's batch when the dialog is confirmed. The reason is
 * the typed text or else the preset at the selected index, paired with the code at that index. A
 * locked task is refused. The target is the active order of the same batch, or else the matching
 * entry taken out of history. It is marked as an exception with a timestamp, operator and timeline
 * event, made the active order, saved and rendered, and a box photo is requested if none was
 * uploaded.
 */
package app.delivery;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExceptionSaveListener implements DialogInterface.OnClickListener {
    /**
     * One-element holder for the selected index, read at click time so it reflects whatever was
     * stored after construction; reasons and codes are parallel arrays indexed by it.
     */
    public final int[] r3currentIdx;
    public final MainActivity main;
    public final EditText input;
    public final String[] reasons;
    public final JSONObject record;
    public final String[] codes;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // These reads sit outside the try below, so the index must be valid for both arrays; only
        // a blank typed reason falls back to the preset.
        String reason = this.input.getText() == null ? "" : this.input.getText().toString().trim();
        if (reason.length() == 0) {
            reason = this.reasons[this.r3currentIdx[0]];
        }
        String code = this.codes[this.r3currentIdx[0]];
        // Checked before any state is loaded, so a locked task changes nothing.
        if (MainActivity.isTaskLocked(this.record)) {
            this.main.showMessage(this.main.pickLocalizedText("已完成配送已锁定，不能重新登记异常。", "La entrega completada está bloqueada; no se puede registrar otra excepción."));
            return;
        }
        // Loads the state of the record's own mode rather than the current one; currentMode is
        // switched to that mode before saving so the UI follows it.
        JSONObject state = this.main.loadDeliveryState(DeliveryScanner.modeOf(this.record));
        try {
            String batchKey = MainActivity.getBatchKey(this.record);
            JSONObject target = state.optJSONObject("active");
            if (target != null && !batchKey.equals(MainActivity.getBatchKey(target))) {
                target = null;
            }
            JSONArray history = state.optJSONArray("history");
            // When the active order belongs to another batch, the first history entry with the
            // same batch key is removed from history, so it is not stored twice once it becomes
            // active.
            if (target == null && history != null) {
                int index = 0;
                while (true) {
                    if (index >= history.length()) {
                        break;
                    }
                    JSONObject entry = history.optJSONObject(index);
                    if (entry != null && batchKey.equals(MainActivity.getBatchKey(entry))) {
                        history.remove(index);
                        target = entry;
                        break;
                    }
                    index++;
                }
            }
            // No match means the state changed since the dialog opened, so nothing is saved.
            if (target == null) {
                this.main.showMessage(this.main.pickLocalizedText("记录已变化，请刷新今日配送。", "El registro cambió; actualice las entregas."));
                return;
            }
            target.put("exception", true);
            target.put("status", "exception");
            // A null code is saved as "other".
            target.put("exceptionCode", code == null ? "other" : code);
            target.put("exceptionReason", reason);
            // Local time with milliseconds and a numeric offset, written as Z for a zero offset.
            target.put("exceptionAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date()));
            target.put("deliveryOperator", this.main.getOperatorName());
            this.main.appendTimelineEvent("exception", reason, target);
            target.put("updatedAt", System.currentTimeMillis());
            if (history == null) {
                state.put("history", new JSONArray());
            }
            target.put("photoSelected", true);
            // An active order of another batch goes back to history instead of being overwritten.
            JSONObject previous = state.optJSONObject("active");
            if (previous != null && previous != target) history.put(previous);
            state.put("active", target);
            this.main.currentMode = DeliveryScanner.modeOf(this.record);
            this.main.saveDeliveryState(state);
            this.main.updateActiveOrder(target);
            this.main.renderActiveOrder();
            this.main.showMessage(this.main.pickLocalizedText("已保存配送异常。", "Excepción guardada."));
            // The photo task is posted to the main handler, so it runs after this click returns.
            if (!MainActivity.isPhotoUploaded("box", target)) {
                this.main.photoType = "box";
                this.main.mainHandler.post(new MainActivityTask(this.main, 23));
            }
        } catch (Exception e) {
            MainActivity mainActivity = this.main;
            mainActivity.showMessage(mainActivity.pickLocalizedText("保存异常失败：", "No se pudo guardar la excepción: ") + e.getMessage());
        }
    }

    public ExceptionSaveListener(MainActivity mainActivity, EditText parentInput, String[] currentActive, int[] selectedIndex, JSONObject record, String[] currentActiveStatus) {
        this.main = mainActivity;
        this.input = parentInput;
        this.reasons = currentActive;
        this.r3currentIdx = selectedIndex;
        this.record = record;
        this.codes = currentActiveStatus;
    }
}
