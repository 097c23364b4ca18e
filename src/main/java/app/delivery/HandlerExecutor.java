/*
 * Lets code that needs an Executor run its callbacks on the UI thread by posting each runnable to
 * the main handler of the activity held in target. The activity is cast inside execute, so a kind
 * that does not match target fails with ClassCastException there. A kind other than 0 or 1 drops
 * the runnable without running it.
 */
package app.delivery;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.StickerScanActivity;

import java.util.concurrent.Executor;

/**
 * Executor that hands runnables to a scan activity's main-thread Handler; kind selects which
 * activity target is.
 */
public final class HandlerExecutor implements Executor {
    public final int kind;
    public final Object target;

    public HandlerExecutor(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                ((DeliveryCheckScanActivity) this.target).mainHandler.post(runnable);
                return;
            case 1:
                ((StickerScanActivity) this.target).mainHandler.post(runnable);
                return;
        }
    }
}
