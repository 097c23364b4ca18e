/*
 * Runs one of several jobs on a DeliveryCheckScanActivity, picked by the mode given at
 * construction, and reads and writes that activity's shared fields directly. Mode 0 drains queued
 * codes into a batch for the upload executor and sets batchInFlight. Mode 7 polls every 80 ms
 * until nothing is analyzing, queued or uploading, then finishes the activity with result code 2.
 * Mode 6 redraws the counters and buttons from the saved state's "active" object, or else from
 * "lastCompleted" or blank placeholders. pendingCodes and syncScheduled are touched only while
 * holding queueLock, and the other modes handle focus, hint text, camera focus, retries and
 * deferred saves.
 */
package app.delivery;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import delivery.tasks.ActionRunnable;

public final class DeliveryCheckTask implements Runnable {
    public final int mode;

    public final DeliveryCheckScanActivity activity;

    public DeliveryCheckTask(DeliveryCheckScanActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    // Finishes the activity once no uploads are queued or in flight; otherwise checks again shortly.
    private void finishIfIdle() {
        // Nothing happens unless recognizing is on and no save has started; pendingSave, set
        // below, keeps a later poll from finishing twice.
        if (activity.recognizing && !activity.pendingSave) {
            // While a frame is still being analyzed or a batch is uploading, control falls through
            // to the 80 ms re-check at the end.
            if (!activity.analyzingFrame && !activity.batchInFlight) {
                boolean isEmpty;
                // Emptiness is read and syncScheduled cleared under the same lock that mode 0 uses
                // to drain the queue, so the two never see a half-drained list.
                synchronized (activity.queueLock) {
                    isEmpty = activity.pendingCodes.isEmpty();
                    if (isEmpty) {
                        activity.syncScheduled = false;
                    }
                }
                // When codes are still queued, any posted drain is cancelled and the drain runs
                // right away, then the check repeats in 80 ms rather than finishing with unsent
                // codes.
                if (!isEmpty) {
                    activity.mainHandler.removeCallbacks(activity.drainTask);
                    activity.drainTask.run();
                    activity.mainHandler.postDelayed(activity.checkTimerTask, 80L);
                    return;
                }
                // batchInFlight is read again after the lock is released; if it is set by then,
                // polling goes on instead of finishing.
                if (activity.batchInFlight) {
                    activity.mainHandler.postDelayed(activity.checkTimerTask, 80L);
                    return;
                }
                // Set before finish() so that the guard at the top stops any poll still posted
                // from handing back a second result.
                activity.pendingSave = true;
                Intent intent = new Intent();
                intent.putExtra("deliveryCheckMode", activity.deliveryCheckMode);
                intent.putExtra("deliveryCheckStateKey", activity.stateKey());
                // Result code 2 returns the current mode and the state key as extras.
                activity.setResult(2, intent);
                activity.finish();
                return;
            }
            activity.mainHandler.postDelayed(activity.checkTimerTask, 80L);
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            // Drain step, which copies the queue and sends the copy to the upload executor.
            case 0:
                Object lock = this.activity.queueLock;
                ArrayList batch;
                synchronized (lock) {
                    // syncScheduled is reset before the empty check, so it is cleared even when
                    // there is nothing to send.
                    activity.syncScheduled = false;
                    if (activity.pendingCodes.isEmpty()) {
                        return;
                    }
                    // The batch is a snapshot taken under the lock, and codes added after clear()
                    // wait in the emptied list for the next drain.
                    batch = new ArrayList(this.activity.pendingCodes);
                    this.activity.pendingCodes.clear();
                }
                // Set before submitting so that finishIfIdle waits for this batch, and reset on
                // rejection so that it does not poll forever.
                this.activity.batchInFlight = true;
                try {
                    this.activity.uploadExecutor.execute(new ActionRunnable(this, batch, 2, false));
                } catch (RejectedExecutionException unused) {
                    this.activity.batchInFlight = false;
                }
                return;
            case 1:
                EditText hiddenInput = activity.hiddenInput;
                // Focus is skipped while the activity is finishing.
                if (hiddenInput != null && !activity.isFinishing()) {
                    activity.hiddenInput.requestFocus();
                    EditText field = activity.hiddenInput;
                    // Places the cursor after the existing text, so further input is appended.
                    field.setSelection(field.length());
                    return;
                }
                return;
            case 2:
                TextView modeHintText = activity.modeHintText;
                if (modeHintText != null) {
                    // The text depends on autoMode first and then on deliveryCheckMode, where
                    // anything other than "shipping" counts as delivery; for example, autoMode
                    // false with "shipping" shows the hint that one scan counts two labels.
                    modeHintText.setText(activity.autoMode ? activity.pickLocalizedText("自动识别 · 当前：" + ("shipping".equals(this.activity.deliveryCheckMode) ? "托运" : "配送"), "Auto · Actual: " + ("shipping".equals(this.activity.deliveryCheckMode) ? "Transporte" : "Entrega")) : ("shipping".equals(activity.deliveryCheckMode) ? activity.pickLocalizedText("托运：扫1张自动计2张", "Transporte: 1 escaneo suma 2 etiquetas") : activity.pickLocalizedText("配送模式：1 张贴纸按 1 箱核对", "Modo entrega: 1 etiqueta cuenta como 1 caja")));
                    return;
                }
                return;
            case 3:
                DeliveryCheckScanActivity.showModeChoiceDialog(this.activity);
                return;
            case 4:
                this.activity.clearUiNotice();
                return;
            case 5:
                DeliveryCheckScanActivity.refreshSyncStatus(this.activity);
                return;
            case 6:
                DeliveryCheckScanActivity.refreshSyncStatus(this.activity);
                // The status line is refreshed first, and then the view state comes from the
                // stored JSON.
                JSONObject state = this.activity.loadState();
                JSONObject active = state.optJSONObject("active");
                // With no active task, the clear, next-load and transport buttons are hidden and
                // the lock button is disabled.
                if (active == null) {
                    View view = this.activity.clearButton;
                    if (view != null) {
                        // The lock button is only disabled, not hidden.
                        view.setVisibility(View.GONE);
                    }
                    View lockButton = this.activity.lockButton;
                    if (lockButton != null) {
                        lockButton.setEnabled(false);
                    }
                    View nextLoadButton = this.activity.nextLoadButton;
                    if (nextLoadButton != null) {
                        nextLoadButton.setVisibility(View.GONE);
                    }
                    View transportButton = this.activity.transportButton;
                    if (transportButton != null) {
                        transportButton.setVisibility(View.GONE);
                    }
                    JSONObject lastCompleted = state.optJSONObject("lastCompleted");
                    // With a completed task present, the screen shows it as fully labelled.
                    if (lastCompleted != null) {
                        activity.lastCustomerKey = DeliveryCheckScanActivity.customerKeyOrRut(activity, lastCompleted);
                        // A missing totalBox gives 0; with totalBox 12 the last-box line reads "✓
                        // 12/12" followed by the completed text.
                        int totalBox = lastCompleted.optInt("totalBox", 0);
                        int scanned = DeliveryCheckScanActivity.scannedCount(lastCompleted);
                        TextView countText = activity.countText;
                        if (countText != null) {
                            countText.setText(activity.scanCountText(lastCompleted, scanned, totalBox));
                        }
                        TextView remainingText = activity.remainingText;
                        if (remainingText != null) {
                            remainingText.setText(activity.pickLocalizedText("贴纸完整", "Etiquetas completas"));
                        }
                        TextView stateText = activity.stateText;
                        if (stateText != null) {
                            stateText.setText(activity.missingBoxText(lastCompleted));
                        }
                        TextView lastBoxText = activity.lastBoxText;
                        if (lastBoxText != null) {
                            lastBoxText.setText(activity.pickLocalizedText("✓ " + totalBox + "/" + totalBox + " 已完成", "✓ " + totalBox + "/" + totalBox + " completado"));
                        }
                        TextView recentScansText = activity.recentScansText;
                        if (recentScansText != null) {
                            recentScansText.setText(activity.recentScansText(lastCompleted));
                        }
                        DeliveryCheckScanActivity.updateBatchSummary(this.activity, state, lastCompleted);
                        DeliveryCheckScanActivity.updateAddressText(this.activity, lastCompleted);
                        return;
                    }
                    // With neither an active nor a completed task, the customer key is emptied and
                    // every view shows a placeholder.
                    activity.lastCustomerKey = "";
                    TextView countText = activity.countText;
                    if (countText != null) {
                        countText.setText("0/0" + this.activity.pickLocalizedText(" 箱", " cajas"));
                    }
                    TextView remainingText = activity.remainingText;
                    if (remainingText != null) {
                        remainingText.setText(activity.pickLocalizedText("等待扫描", "Esperando escaneo"));
                    }
                    TextView stateText = this.activity.stateText;
                    if (stateText != null) {
                        stateText.setText("-");
                    }
                    TextView lastBoxText = activity.lastBoxText;
                    if (lastBoxText != null) {
                        lastBoxText.setText(activity.pickLocalizedText("等待第一张贴纸…", "Esperando la primera etiqueta…"));
                    }
                    TextView recentScansText = activity.recentScansText;
                    if (recentScansText != null) {
                        recentScansText.setText(activity.pickLocalizedText("最近扫描（最多5条）\n暂无扫描记录", "Escaneos recientes (máx. 5)\nSin registros"));
                    }
                    TextView batchSummaryText = this.activity.batchSummaryText;
                    if (batchSummaryText != null) {
                        batchSummaryText.setText("");
                    }
                    TextView addressText = this.activity.addressText;
                    if (addressText != null) {
                        addressText.setText("");
                        return;
                    }
                    return;
                }
                // For an active task, the clear button is shown again and its enabled state
                // follows syncClosed.
                View clearButton = this.activity.clearButton;
                if (clearButton != null) {
                    // Clearing stays disabled once syncClosed is set.
                    clearButton.setVisibility(View.VISIBLE);
                    activity.clearButton.setEnabled(!activity.syncClosed);
                }
                activity.lastCustomerKey = DeliveryCheckScanActivity.customerKeyOrRut(activity, active);
                if (this.activity.lockButton != null) {
                    // A missing taskLocked counts as unlocked; once it is locked, the button is
                    // disabled and its label changes.
                    boolean taskLocked = active.optBoolean("taskLocked", false);
                    this.activity.lockButton.setEnabled(!taskLocked);
                    activity.lockButton.setText(taskLocked ? activity.pickLocalizedText("总箱数已锁定", "Total bloqueado") : activity.pickLocalizedText("出车前锁定总箱数", "Bloquear total antes de salir"));
                }
                DeliveryCheckScanActivity.updateStatusViews(this.activity, active);
                DeliveryCheckScanActivity.updateBatchSummary(this.activity, state, active);
                DeliveryCheckScanActivity.updateAddressText(this.activity, active);
                return;
            case 7:
                finishIfIdle();
                return;
            // Posts to the main handler, so the work runs later on its queue rather than inline.
            case 8:
                this.activity.mainHandler.post(new ArrivalRunnable(1, this));
                return;
            case 9:
                // Focus slightly below the center of the preview, auto-cancelling after 1.2 s.
                try {
                    float centerX = this.activity.cameraView.getWidth() / 2.0f;
                    // For a 1080×1920 preview the point is (540, 979.2).
                    float centerY = this.activity.cameraView.getHeight() * 0.51f;
                    MeteringPoint meteringPoint = this.activity.cameraView.getMeteringPointFactory().createPoint(centerX, centerY);
                    FocusMeteringAction.Builder builder = new FocusMeteringAction.Builder(meteringPoint);
                    builder.setAutoCancelDuration(1200L, TimeUnit.MILLISECONDS);
                    FocusMeteringAction focusRequest = builder.build();
                    // The focus future's listener runs through a HandlerExecutor, and a second
                    // FlagResetTask is posted for 1500 ms, 300 ms after the auto-cancel time.
                    this.activity.camera.getCameraControl().startFocusAndMetering(focusRequest).addListener(new FlagResetTask(this, 0), new HandlerExecutor(0, this.activity));
                    this.activity.mainHandler.postDelayed(new FlagResetTask(this, 1), 1500L);
                    return;
                } catch (Exception unused2) {
                    this.activity.cameraStarting = false;
                    return;
                }
            case 10:
                DeliveryCheckScanActivity.submitEditText(this.activity);
                return;
            case 11:
                // The flag is cleared before the flush and resume calls, so they run with no retry
                // marked as pending.
                this.activity.retryScheduled = false;
                this.activity.flushPendingSync();
                this.activity.resumePendingDepotSync();
                return;
            // Any mode outside 0–11 saves the deferred active state, if one is waiting.
            default:
                JSONObject pending = activity.pendingActiveState;
                // The field is nulled before saving, so a later run does not save the same state
                // again, and lastSaveAt is stamped before the save call.
                activity.pendingActiveState = null;
                if (pending != null) {
                    activity.lastSaveAt = System.currentTimeMillis();
                    this.activity.saveCheckEvent(pending);
                    return;
                }
                return;
        }
    }
}
