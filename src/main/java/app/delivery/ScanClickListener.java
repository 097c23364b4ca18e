package app.delivery;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.R;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class ScanClickListener implements View.OnClickListener {
        public final int kind;
        public final DeliveryCheckScanActivity activity;

        public ScanClickListener(DeliveryCheckScanActivity activity, int kind) {
            this.kind = kind;
            this.activity = activity;
        }

        @Override
        public final void onClick(View v) {
            switch (kind) {
                case 0: {
            JSONObject repaired = this.activity.loadState().optJSONObject("active");
        // Acts only when the active task's mode is shipping. A missing mode falls back to
        // defaultMode.
        if (repaired == null || !"shipping".equals(repaired.optString("mode", this.activity.defaultMode))) return;
        this.activity.syncTransportDepot(repaired, false);
                    return;
                }
                case 1: {
            DeliveryCheckScanActivity.showNextLoadDialog(this.activity);
                    return;
                }
                case 2: {
            DeliveryCheckScanActivity self = this.activity;
            String detail = DeliveryScanner
                .describeScannedBoxes(self.loadState().optJSONObject("active"));
        // With nothing missing, a status line replaces the dialog.
        if (detail.length() == 0) {
            self.showStatus(self.pickLocalizedText("没有缺少的贴纸。", "No faltan etiquetas."));
            return;
        }

        TextView body = new TextView(self);
        body.setText(self.pickLocalizedText("缺少箱号：\n", "Faltan cajas:\n") + detail);
        body.setTextColor(android.graphics.Color.WHITE);
        body.setTextSize(16f);
        body.setPadding(self.dp(14), self.dp(12), self.dp(14), self.dp(12));
        ScrollView scroll = new ScrollView(self);
        scroll.addView(body, new FrameLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(self)
            .setTitle(self.pickLocalizedText("完整缺失贴纸", "Etiquetas faltantes completas"))
            .setView(scroll)
            .setNegativeButton(self.pickLocalizedText("关闭", "Cerrar"), null)
            .show();
                    return;
                }
                case 3: {
            DeliveryCheckScanActivity self = this.activity;
            Handler ui = self.mainHandler;
            try {
                JSONObject state = self.loadState();
                JSONObject active = state.optJSONObject("active");
                if (active == null) {
                    self.showStatus(self.pickLocalizedText("没有可锁定的配送任务。", "No hay una tarea de entrega para bloquear."));
                    int[] soundIds = {R.raw.error};
                    boolean success = DeliveryUploader.isTerminalStatusId(R.raw.error);
                    ScanFeedbackTask feedback = new ScanFeedbackTask(self, success, 0, soundIds);
                    ui.post(feedback);
                    return;
                }
                // Runs before the lock check, so the normalised form is the one saved below.
                DeliveryCheckScanActivity.normalizeBatches(active);
                // An already locked task is not locked again, so taskLockedAt keeps the first lock
                // time.
                if (active.optBoolean("taskLocked", false)) {
                    self.showStatus(self.pickLocalizedText("当前配送任务已锁定。", "La tarea de entrega ya está bloqueada."));
                    int[] soundIds = {R.raw.classic_click_2};
                    boolean success = DeliveryUploader.isTerminalStatusId(R.raw.classic_click_2);
                    ScanFeedbackTask feedback = new ScanFeedbackTask(self, success, 0, soundIds);
                    ui.post(feedback);
                    return;
                }
                active.put("taskLocked", true);
                active.put("taskLockedAt", DeliveryCheckScanActivity.nowIsoTimestamp());
                active.put("updatedAt", System.currentTimeMillis());
                // For example, totalBox 12 gives "12 箱". A missing totalBox gives "0 箱".
                String total = active.optInt("totalBox", 0) + " 箱";
                self.appendTimeline("task-locked", total, active);
                state.put("active", active);
                self.persistState(state);
                // The event receives a copy, so later changes to active do not alter it. The lock
                // is persisted first.
                self.saveCheckEvent(new JSONObject(active.toString()));
                self.clearUiNotice();
                self.showStatus(self.pickLocalizedText("总箱数已锁定，不能再追加新批次。", "Total bloqueado; no se pueden agregar nuevos lotes."));
                int[] soundIds = {R.raw.classic_click_2};
                    boolean success = DeliveryUploader.isTerminalStatusId(R.raw.classic_click_2);
                    ScanFeedbackTask feedback = new ScanFeedbackTask(self, success, 0, soundIds);
                    ui.post(feedback);
            } catch (Exception ex) {
                self.showStatus(self.pickLocalizedText("锁定失败：" + self.describeError(ex), "No se pudo bloquear: " + self.describeError(ex)));
                int[] soundIds = {R.raw.error};
                    boolean success = DeliveryUploader.isTerminalStatusId(R.raw.error);
                    ScanFeedbackTask feedback = new ScanFeedbackTask(self, success, 0, soundIds);
                    ui.post(feedback);
            }
            return;
                }
                case 4: {
            // The recognizing flag blocks repeat taps until it is cleared, and nothing starts
            // after a clear has begun.
            if (!this.activity.recognizing && !this.activity.syncClosed) {
                this.activity.recognizing = true;
        if (this.activity.analyzer != null) {
            this.activity.analyzer.clearAnalyzer();
        }
        // Removing before posting leaves at most one pending checkTimerTask.
        this.activity.mainHandler.removeCallbacks(this.activity.checkTimerTask);
        this.activity.mainHandler.post(this.activity.checkTimerTask);
            }
                    return;
                }
                case 5: {
            DeliveryCheckScanActivity self = this.activity;
            if (self.syncClosed || self.pendingSave) {
                return;
            }
            Object activeObj = self.loadState().optJSONObject("active");
            if (activeObj == null) {
                self.showStatus(self.pickLocalizedText("当前没有可清除的客户状态。", "No hay un cliente actual para limpiar."));
                return;
            }
            // Both flags are set first so that repeat taps and the other handlers return early
            // while the clear is running.
            self.syncClosed = true;
            self.pendingSave = true;
            if (self.clearButton != null) self.clearButton.setEnabled(false);
            self.setProcessing(false);
            self.showStatus(self.pickLocalizedText("正在停止扫码并清理当前状态…", "Deteniendo el escaneo para limpiar el estado actual…"));
            self.mainHandler.removeCallbacks(self.pendingSaveTask);
            self.mainHandler.removeCallbacks(self.drainTask);
            self.mainHandler.removeCallbacks(self.checkTimerTask);
            self.recognizing = false;
            // The queue and its scheduled flag are reset together under queueLock.
            synchronized (self.queueLock) {
                self.pendingCodes.clear();
                self.syncScheduled = false;
            }
            self.cameraStarting = false;
            // Exceptions from unbindAll() are ignored so the provider reference is dropped either way.
            if (self.cameraProvider != null) {
                try {
                    self.cameraProvider.unbindAll();
                } catch (Exception ignored) {
                }
                self.cameraProvider = null;
            }
            self.camera = null;
            self.analyzer = null;
            try {
                // Posting to uploadExecutor throws RejectedExecutionException when the executor
                // refuses the task. The catch below then undoes the flags, re-enables the button
                // and requests the camera again.
                self.uploadExecutor.execute(new DeliveryCheckTask(self, 8));
            } catch (RejectedExecutionException ex) {
                self.syncClosed = false;
                self.pendingSave = false;
                if (self.clearButton != null) self.clearButton.setEnabled(true);
                ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(self);
                providerFuture.addListener(
                    new delivery.tasks.ActionRunnable(self, providerFuture, 3, false),
                    new HandlerExecutor(0, self));
                self.setProcessing(true);
                self.showStatus(self.pickLocalizedText("清理未能启动，请返回后重试。", "No se pudo iniciar la limpieza; vuelva e inténtelo de nuevo."));
            }
                    return;
                }
                case 6: {
            this.activity.finish();
                    return;
                }
                default: {
        this.activity.requestRecognitionFocus(true);
                    return;
                }
            }
        }
    }
