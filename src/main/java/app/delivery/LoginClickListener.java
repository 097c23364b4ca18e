/*
 * Checks the chosen user and password, then starts a LoginTask on the activity's background
 * executor. The requestId passed along is later compared with activity.lastSyncMillis, so only the
 * most recent login attempt updates the screen.
 */
package app.delivery;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;


public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String[] users;
    public final Spinner userSpinner;
    public final EditText passwordField;
    public final Button loginButton;
    public final TextView statusView;
    public final long requestId;

    public LoginClickListener(MainActivity activity, String[] users, Spinner userSpinner, EditText passwordField, Button loginButton, TextView statusView, long requestId) {
        this.activity = activity;
        this.users = users;
        this.userSpinner = userSpinner;
        this.passwordField = passwordField;
        this.loginButton = loginButton;
        this.statusView = statusView;
        this.requestId = requestId;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        // Assumes users is in the same order as the spinner's items. A position of -1 (nothing
        // selected) would throw ArrayIndexOutOfBoundsException.
        String userId = this.users[this.userSpinner.getSelectedItemPosition()];
        String password = this.passwordField.getText().toString();
        // Both limits are inclusive: 4 and 128 characters pass, while 3 or 129 show the field
        // error and send nothing.
        if (password.length() >= 4 && password.length() <= 128) {
            activity.prefs.edit().putString("deliverySelectedUser", userId).apply();
            // The controls stay disabled until LoginErrorTask or the failure path in LoginTask
            // enables them again. The field is cleared here, and the typed password goes on inside
            // the task.
            this.loginButton.setEnabled(false);
            this.userSpinner.setEnabled(false);
            this.passwordField.setText("");
            this.statusView.setText(activity.pickLocalizedText("正在验证…", "Verificando…"));
            String serverUrl = activity.getServerUrl();
            // The login request runs off the main thread.
            Runnable task = new LoginTask(activity, userId, password, serverUrl, this.requestId, this.statusView, this.loginButton, this.userSpinner);
            activity.backgroundExecutor.execute(task);
            return;
        }
        this.passwordField.setError(activity.pickLocalizedText("请输入4至128位密码", "Introduzca entre 4 y 128 caracteres"));
    }
}
