/*
 * Mode 0 switches user by clearing the stored login and showing the login screen. Other modes
 * increase lastSyncMillis and toggle zoom.
 */
package app.delivery;

import android.view.View;

import com.norveza.deliveryupload.MainActivity;

public final class LogoutClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public LogoutClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                // Switching is refused while awaitingCameraResult or cancelled is set, and the
                // user is asked to wait instead.
                if (!activity.awaitingCameraResult && !activity.cancelled) {
                    activity.prefs.edit().remove("deliveryLoginEncryptedV1").commit();
                    activity.showLoginScreen();
                    return;
                }
                activity.postMessage(activity.pickLocalizedText(
                        "请等待当前照片保存完成再切换用户。",
                        "Espere a que se guarde la foto antes de cambiar de usuario."));
                return;
            default:
                // Increasing lastSyncMillis makes any pending login result, whose requestId holds
                // the old value, be ignored.
                activity.lastSyncMillis += 1L;
                activity.toggleZoom();
                return;
        }
    }
}
