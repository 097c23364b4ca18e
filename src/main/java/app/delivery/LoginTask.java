/*
 * Runs both halves of a login. Mode 0 runs on the background executor, sends the request, and
 * posts to the activity's main handler either a new mode 1 LoginTask or, on any exception, a
 * LoginErrorTask. Mode 1 then checks the response, stores the session and goes on to load
 * deliveries. The payload field holds the server URL in mode 0 and the JSON response in mode 1.
 */
package app.delivery;

import android.os.Handler;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class LoginTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final long requestId;
    public final Object payload;
    public final String userId;
    public final String password;
    public final TextView statusView;
    public final Button loginButton;
    public final Spinner userSpinner;

    public LoginTask(MainActivity mainActivity, String userId, String password, String serverUrl, long requestId, TextView statusView, Button loginButton, Spinner userSpinner) {
        this.mode = 0;
        this.activity = mainActivity;
        this.userId = userId;
        this.password = password;
        this.payload = serverUrl;
        this.requestId = requestId;
        this.statusView = statusView;
        this.loginButton = loginButton;
        this.userSpinner = userSpinner;
    }

    public LoginTask(MainActivity mainActivity, long requestId, JSONObject response, String userId, String password, TextView statusView, Button loginButton, Spinner userSpinner) {
        this.mode = 1;
        this.activity = mainActivity;
        this.requestId = requestId;
        this.payload = response;
        this.userId = userId;
        this.password = password;
        this.statusView = statusView;
        this.loginButton = loginButton;
        this.userSpinner = userSpinner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity activity;
        JSONObject jsonObject;
        switch (this.mode) {
            case 0:
                // Background: send the login request and hand the outcome back to the main thread.
                activity = this.activity;
                Handler handler = activity.mainHandler;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("userId", this.userId);
                    jsonObject.put("password", this.password);
                    // Any failure here, in put or in sendRequest, skips the success post and goes
                    // to the catch block instead.
                    jsonObject = activity.sendRequest(((String) this.payload), "/api/delivery-user-login", "", jsonObject);
                    handler.post(new LoginTask(activity, this.requestId, jsonObject, this.userId, this.password, this.statusView, this.loginButton, this.userSpinner));
                } catch (Exception e) {
                    handler.post(new LoginErrorTask(activity, this.requestId, e, this.statusView, this.loginButton, this.userSpinner));
                }
                return;
            default:
                activity = this.activity;
                // Mode 1 acts only for the current attempt, only while stage is 3 and only if the
                // activity is not finishing. Otherwise the response is dropped silently and the
                // login controls are left as they are.
                if (this.requestId == activity.lastSyncMillis && activity.stage == 3 && !activity.isFinishing()) {
                    try {
                        jsonObject = ((JSONObject) this.payload).getJSONObject("user");
                        // The response must carry the same user id. A mismatch, or a missing user,
                        // crewKey, token or expiresAt key, throws and ends in the catch below.
                        if (this.userId.equals(jsonObject.optString("id"))) {
                            // storeSession gets the user id, crew key, token, expiry and the
                            // current time. The login is remembered and today's deliveries are
                            // loaded only if it returns without throwing.
                            activity.cache.storeSession(this.userId, jsonObject.getString("crewKey"), ((JSONObject) this.payload).getString("token"), ((JSONObject) this.payload).getLong("expiresAt"), System.currentTimeMillis());
                            activity.saveRememberedLogin(this.password);
                            activity.loadTodayDeliveries();
                        } else {
                            throw new IOException("Unexpected delivery user");
                        }
                    } catch (Exception e2) {
                        // This path uses a different prefix from LoginErrorTask and does not clear
                        // the stored login.
                        StringBuilder append = new StringBuilder().append(activity.pickLocalizedText("登录失败，请重试：", "No se pudo entrar: "));
                        append.append(e2.getMessage());
                        this.statusView.setText(append.toString());
                        this.loginButton.setEnabled(true);
                        this.userSpinner.setEnabled(true);
                    }
                    return;
                }
                return;
        }
    }
}
