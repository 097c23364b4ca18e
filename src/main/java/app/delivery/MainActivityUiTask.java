/*
 * Runs one MainActivity UI step chosen by kind, with a single text argument. The steps are
 * reporting an OCR tax number miss or logging the number, reacting to a scanned tax number,
 * filling the server URL field, downloading an update, setting the hint line, or showing a toast.
 */
package app.delivery;

import android.widget.TextView;
import android.widget.Toast;

import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

import java.io.File;

public final class MainActivityUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;
    public MainActivityUiTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
    public final void run() {
        MainActivity activity = this.activity;
        String text = this.text;
        switch (kind) {
            case 0:
                int length = text.length();
                // Empty text, or a screen without the tax number field, counts as an OCR miss: the
                // alert line and a message both ask for manual entry, and nothing is logged.
                if (length <= 0 || activity.taxNumberText == null) {
                    if (activity.alertView != null) {
                        activity.alertView.setText(activity.pickLocalizedText("OCR 没有识别到有效税号，请手动输入后保存。", "OCR no encontró RUT válido. Ingréselo manualmente y guarde."));
                    }
                    activity.showMessage(activity.pickLocalizedText("OCR 没有识别到有效税号。", "OCR no encontró RUT válido."));
                    return;
                }
                activity.recordScanLog(0L, text, "");
                return;
            case 1:
                // A tax number with active records in stage 2 opens the location dialog; with
                // none, stage 2 returns to handheld scanning, and other stages do nothing.
                if (activity.stage == 2 && !activity.database.findActiveByTax(text).isEmpty()) {
                    activity.showLocationDialog(text);
                    return;
                } else {
                    if (activity.stage == 2) {
                        activity.resumeHandheldScan();
                        return;
                    }
                    return;
                }
            case 2:
                if (activity.serverUrlInput != null) {
                    // The text is compared with the trimmed current field text, so setText runs
                    // only when the URL actually differs.
                    if (!text.equals(activity.serverUrlInput.getText().toString().trim())) {
                        activity.serverUrlInput.setText(text);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                try {
                    // The download runs on whichever thread runs this task; on success the file is
                    // posted to the main handler inside an ActionRunnable, and on failure the
                    // error message appears both in the dialog and as a message.
                    File file = MainActivity.downloadUpdate(activity, text);
                    activity.showUpdateDialog(activity.pickLocalizedText("下载完成，正在打开安装界面。", "Descarga completa. Abriendo instalación."), text, activity.pickLocalizedText("下载安装", "Instalar"));
                    this.activity.mainHandler.post(new ActionRunnable(this.activity, file, 15, false));
                    return;
                } catch (Exception e) {
                    String pickLocalizedText = activity.pickLocalizedText("更新下载失败：", "Falló la descarga: ");
                    activity.showUpdateDialog(pickLocalizedText + e.getMessage(), text, activity.pickLocalizedText("重试下载", "Reintentar"));
                    this.activity.showMessage(this.activity.pickLocalizedText("更新下载失败：", "Falló la descarga: ") + e.getMessage());
                    return;
                } finally {
                    // Cleared on success and failure alike, so a later download can start.
                    this.activity.downloading = false;
                }
            case 4:
                if (activity.hintView != null) {
                    activity.hintView.setText(text);
                    return;
                }
                return;
            default:
                // Any other kind shows the text as a short toast.
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
