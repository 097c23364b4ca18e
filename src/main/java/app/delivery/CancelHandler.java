/*
 * Resets the scan activity's scanDispatching flag under its scanLock when a dialog is cancelled
 * and the kind is 0.
 */
package app.delivery;

import android.content.DialogInterface;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

/**
 * Kind 0 needs a DeliveryCheckScanActivity owner; other kinds change nothing.
 */
public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object owner;

    public CancelHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                // Holding scanLock for the write makes the new value visible to any thread that
                // later reads the flag under the same lock.
                synchronized (((DeliveryCheckScanActivity) owner).scanLock) {
                    ((DeliveryCheckScanActivity) owner).scanDispatching = false;
                }
                break;
        }
    }
}
