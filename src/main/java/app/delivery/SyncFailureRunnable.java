package app.delivery;

import android.view.View;

import com.norveza.deliveryupload.MainActivity;

public final class SyncFailureRunnable implements Runnable {
        public final SyncRunnable host;
        public final ImageFrame throttle;
        public final Exception error;
        public final boolean showError;

        public SyncFailureRunnable(SyncRunnable host, ImageFrame throttle, Exception ex, boolean showErrors) {
            this.host = host;
            this.throttle = throttle;
            this.error = ex;
            this.showError = showErrors;
        }

        @Override
        public void run() {
            MainActivity ui = host.activity;
            SessionStore cache = ui.cache;
            long now = System.currentTimeMillis();
            // Failures that arrive after the session changed are ignored.
            if (!cache.isSessionValid(throttle, now)) return;
            // String.valueOf turns a null message into "null", so the contains checks cannot
            // throw.
            String message = String.valueOf(error.getMessage());
            // Only HTTP 401 and 403 end the session. Other failures keep local data and, when
            // showError is set, report the error and re-enable sync.
            if (!message.contains("HTTP 401") && !message.contains("HTTP 403")) {
                if (showError) {
                    ui.showMessage(ui.pickLocalizedText(
                        "同步失败，已保留本机记录：",
                        "No se sincronizó; se conservan los datos locales: "
                    ) + message);
                    View syncButton = ui.syncButton;
                    if (syncButton != null) syncButton.setEnabled(true);
                }
                return;
            }

            ui.resetSession();
            // Stage 3 returns to the login screen and stage 0 refreshes the summary. Other stages
            // get only the message.
            if (ui.stage == 3) {
                ui.showLoginScreen();
            } else if (ui.stage == 0) {
                ui.updateSummary();
            }
            ui.postMessage(ui.pickLocalizedText(
                "登录已失效，请重新输入密码。",
                "La sesión ha caducado; entre de nuevo."
            ));
        }
    }
