/*
 * Asks the server for its app version through requestFromServers and compares the reported version
 * code with the installed one. A newer code that comes with a download link posts ActionRunnable
 * kind 14 carrying the link. Otherwise only a manual check tells the user anything, both for an
 * up-to-date app and for a failed request.
 */
package app.delivery;

import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

import org.json.JSONObject;

/**
 * Tests the connection to the server and asks it for a newer app; a newer one is reported
 * through ActionRunnable 14. A manual check also reports a working or failed connection.
 */
public final class UpdateChecker implements Runnable {
    public final MainActivity activity;
    public final boolean manual;
    public final String baseUrl;

    public UpdateChecker(MainActivity activity, boolean manual, String baseUrl) {
        this.activity = activity;
        this.manual = manual;
        this.baseUrl = baseUrl;
    }

    @Override
    public final void run() {
        try {
            JSONObject version = activity.requestFromServers(baseUrl, "/api/mobile-app-version", activity.getOperatorId());
            String apkUrl = version.optString("apkUrl", "");
            // A missing versionCode reads as 0 and a missing apkUrl as empty, and either one means
            // no update is offered. Example: server 42 against installed 41 with a link offers it;
            // 41 against 41 does not.
            if (version.optLong("versionCode", 0L) > activity.getInstalledVersionCode() && apkUrl.length() > 0) {
                activity.mainHandler.post(new ActionRunnable(this, apkUrl, 14, false));
            } else if (manual) {
                activity.postMessage(activity.pickLocalizedText("连接正常，已是最新版本。", "Conexión correcta; la app está al día."));
            }
        } catch (Exception e) {
            // Automatic checks drop failures silently; a manual one appends the exception's
            // message to the text.
            if (manual) activity.postMessage(activity.pickLocalizedText("连接失败：", "Sin conexión: ") + e.getMessage());
        }
    }
}
