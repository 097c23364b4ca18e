/*
 * When its dialog is cancelled, it hands the stored name back to the activity through
 * restoreDriverName.
 */
package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.MainActivity;


public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    public final MainActivity activity;
    /**
     * Name to restore; ItemSelectedListener passes the previous driver name, or a fixed default
     * when none was set.
     */
    public final String name;

    public DialogCancelListener2(MainActivity mainActivity, String name) {
        this.activity = mainActivity;
        this.name = name;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.restoreDriverName(this.name);
    }
}
