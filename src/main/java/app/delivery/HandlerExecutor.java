package app.delivery;

import android.os.Handler;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.StickerScanActivity;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Executor that hands runnables to a main-thread Handler. kind selects whether target is a scan
 * activity or a Handler itself.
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
            default:
                // A null runnable fails here instead of inside the Handler.
                Objects.requireNonNull(runnable);
                Handler handler = (Handler) this.target;
                // post returns false when the looper is quitting, so the task is rejected rather
                // than silently lost.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                return;
        }
    }
}
