/*
 * Runs one camera-screen job in StickerScanActivity, chosen by kind. Kind 0 starts a focus and
 * metering action near the preview centre and makes sure promptPending is cleared afterwards. Any
 * other kind initialises Tesseract and reports a failure in the status line.
 */
package app.delivery;

import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import com.norveza.deliveryupload.StickerScanActivity;

import java.util.concurrent.TimeUnit;

public final class StickerScanStarter implements Runnable {
    public final int kind;
    public final StickerScanActivity activity;

    public StickerScanStarter(StickerScanActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    // The point is centred horizontally and sits at 51% of the height; a 1080 by
                    // 1920 preview gives (540, 979.2).
                    float centerX = this.activity.previewView.getWidth() / 2.0f;
                    float centerY = this.activity.previewView.getHeight() * 0.51f;
                    MeteringPoint point = this.activity.previewView.getMeteringPointFactory().createPoint(centerX, centerY);
                    FocusMeteringAction.Builder builder = new FocusMeteringAction.Builder(point);
                    builder.setAutoCancelDuration(1200L, TimeUnit.MILLISECONDS);
                    FocusMeteringAction action = builder.build();
                    // promptPending is cleared when the focus future completes and again after
                    // 1500 ms, so a future that never finishes still releases the flag; an
                    // exception clears it at once.
                    this.activity.lifecycleCamera.getCameraControl().startFocusAndMetering(action).addListener(new ScanFlagResetTask(this, 0), new HandlerExecutor(1, this.activity));
                    this.activity.mainHandler.postDelayed(new ScanFlagResetTask(this, 1), 1500L);
                } catch (Exception exception) {
                    this.activity.promptPending = false;
                }
                break;
            default:
                StickerScanActivity activity = this.activity;
                try {
                    activity.initTesseract();
                } catch (Exception exception) {
                    Exception error = exception;
                    activity.showStatus("OCR 初始化失败：".concat(StickerScanActivity.describeError(error)));
                }
                break;
        }
    }
}
