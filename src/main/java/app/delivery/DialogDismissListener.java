package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.MainActivity;


public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Mode 0 flushes any refresh held back while the dialog was open. Every other mode clears
        // loadingTransportOptions.
        switch (mode) {
            case 0:
                this.activity.flushPendingRefresh();
                return;
            default:
                this.activity.loadingTransportOptions = false;
        }
    }

    public DialogDismissListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
}
