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
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Switching user is refused while a camera result is awaited or the cancelled flag
                // is set. The message asks to wait for the photo to be saved.
                if (!mainActivity.awaitingCameraResult && !mainActivity.cancelled) {
                    // commit() writes synchronously, so the stored login is gone before the login
                    // screen appears.
                    mainActivity.prefs.edit().remove("deliveryLoginEncryptedV1").commit();
                    mainActivity.showLoginScreen();
                    return;
                }
                mainActivity.postMessage(mainActivity.pickLocalizedText(
                        "请等待当前照片保存完成再切换用户。",
                        "Espere a que se guarde la foto antes de cambiar de usuario."));
                return;
            default:
                // Bumping lastSyncMillis makes LoginTask and LoginErrorTask ignore any login
                // result still carrying the old value.
                mainActivity.lastSyncMillis += 1L;
                mainActivity.toggleZoom();
                return;
        }
    }
}
