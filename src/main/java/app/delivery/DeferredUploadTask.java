/*
 * Holds an activity, a user id, password, token and JSON response from construction until run,
 * then passes them to the activity's handleDeferredUpload in one call, on whichever thread runs
 * the task.
 */
package app.delivery;

import com.norveza.deliveryupload.MainActivity;


import org.json.JSONObject;

public final class DeferredUploadTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject response;
    public final String userId;
    public final String password;
    public final String token;

    public DeferredUploadTask(MainActivity mainActivity, String userId, String password, String token, JSONObject response) {
        this.activity = mainActivity;
        this.response = response;
        this.userId = userId;
        this.password = password;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.handleDeferredUpload(this.userId, this.password, this.token, this.response);
    }
}
