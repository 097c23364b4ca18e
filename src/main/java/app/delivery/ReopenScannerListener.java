/*
 * Click handler for a dialog button: it vibrates, dismisses the dialog, and then either resumes
 * handheld scanning with a notice or starts the sticker camera scan, depending on reopenScanner.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.norveza.deliveryupload.MainActivity;


public final class ReopenScannerListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * One-slot holder read at click time, so the dialog can be stored after the listener is built;
     * an empty slot skips the dismiss.
     */
    public final AlertDialog[] dialogs;
    public final boolean reopenScanner;
    public ReopenScannerListener(MainActivity activity, AlertDialog[] dialogHolder, boolean reopenScanner) {
        this.activity = activity;
        this.dialogs = dialogHolder;
        this.reopenScanner = reopenScanner;
    }
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        activity.vibrateSuccess();
        Dialog dialog = dialogs[0];
        if (dialog != null) {
            dialog.dismiss();
        }
        if (reopenScanner) {
            activity.showMessage(activity.pickLocalizedText("可以继续用手持机扫码。", "Puede continuar con el escáner IR."));
            activity.resumeHandheldScan();
        } else {
            activity.startStickerScan();
        }
    }
}
