/*
 * Reacts to a dialog being dismissed, chosen by kind. Kind 0 clears the check-scan activity's
 * loadingAddresses flag so another address load can start; any other kind does nothing.
 */
package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

public final class DialogDismissListener2 implements DialogInterface.OnDismissListener {
    public final Object target;
    public final int kind;

    public DialogDismissListener2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {

            // For kind 0, target must be a DeliveryCheckScanActivity, or the cast throws
            // ClassCastException.
            case 0:
                ((DeliveryCheckScanActivity) target).loadingAddresses = false;
                break;

        }
    }
}
