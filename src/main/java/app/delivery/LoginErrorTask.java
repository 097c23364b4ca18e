/*
 * Runs on the main thread after a failed login request, shows the error and enables the user
 * picker and login button again.
 */
package app.delivery;

import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

public final class LoginErrorTask implements Runnable {
    public final MainActivity activity;
    public final long requestId;
    public final Exception error;
    public final TextView statusView;
    public final Button loginButton;
    public final Spinner userSpinner;

    public LoginErrorTask(MainActivity mainActivity, long requestId, Exception exception, TextView statusView, Button loginButton, Spinner userSpinner) {
        this.activity = mainActivity;
        this.requestId = requestId;
        this.error = exception;
        this.statusView = statusView;
        this.loginButton = loginButton;
        this.userSpinner = userSpinner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A result whose requestId no longer equals lastSyncMillis belongs to an older attempt and
        // is dropped. A result that arrives while the activity is finishing is dropped too.
        if (this.requestId == activity.lastSyncMillis && !activity.isFinishing()) {
            StringBuilder stringBuilder = new StringBuilder();
            Exception exception = this.error;
            // String.valueOf turns a null message into "null", so the contains checks cannot
            // throw.
            String message = String.valueOf(exception.getMessage());
            // Rejected credentials: forget the stored login.
            if (message.contains("HTTP 401") || message.contains("HTTP 403")) {
                // commit writes at once, so the stored login is already gone before the controls
                // are enabled again.
                this.activity.prefs.edit().remove("deliveryLoginEncryptedV1").commit();
            }
            stringBuilder.append(this.activity.pickLocalizedText("登录失败：", "No se pudo entrar: ")).append(exception.getMessage());
            this.statusView.setText(stringBuilder.toString());
            this.loginButton.setEnabled(true);
            this.userSpinner.setEnabled(true);
        }
    }
}
