/*
 * Serves two unrelated roles chosen by kind, with owner cast to match. For a location result, the
 * owning ActionRunnable's owner is a LocationTask that supplies the activity and the item, and its
 * payload holds the customer's coordinates; both go with the phone's position to
 * showDistanceResult. For camera frames, each frame becomes an ImageFrame, is passed to the ML Kit
 * barcode scanner, and the outcome goes to StickerScanCallback on the activity's executor.
 */
package callbacks;

import android.graphics.Bitmap;
import android.location.Location;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import app.delivery.ImageFrame;
import app.delivery.LocationTask;
import app.delivery.StickerScanCallback;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.norveza.deliveryupload.MainActivity;
import com.norveza.deliveryupload.StickerScanActivity;

import delivery.tasks.ActionRunnable;

import java.util.List;

/**
 * Kind 3: the phone's position for an arrival check, handed to the activity with the customer's
 * coordinates (the owner is the ActionRunnable that asked for it). Kind 4: the sticker camera's
 * frame analyzer (the owner is the StickerScanActivity).
 */
public final class LocationCallback implements ImageAnalysis.Analyzer {
    public final int kind;
    public final Object owner;

    public LocationCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onLocation(Location location) {
        ActionRunnable request = (ActionRunnable) owner;
        MainActivity activity = ((LocationTask) request.owner).activity;
        // The activity's locatingClient flag is cleared before the result is shown, whether or not
        // a position arrived.
        activity.locatingClient = false;
        // A null location comes with a message saying no position was obtained; with a position
        // the message is null.
        activity.showDistanceResult(((LocationTask) request.owner).item, (double[]) request.payload, location,
                location == null ? activity.pickLocalizedText("没有取得手机位置，无法自动判断距离。", "No se obtuvo la ubicación del teléfono.") : null);
    }

    /** One frame at a time: its guide crop goes to the barcode reader, and StickerScanCallback takes it on from there. */
    @Override
    public final void analyze(ImageProxy image) {
        StickerScanActivity activity = (StickerScanActivity) owner;
        // Frames that arrive while another is being worked on, or after the scan has ended, are
        // closed at once; CameraX delivers no further frames until each one is closed.
        if (activity.analyzing || activity.scanFinished) {
            image.close();
            return;
        }
        // The flag is set before conversion so a parallel frame is dropped; here it is cleared
        // only when no frame could be made.
        activity.analyzing = true;
        ImageFrame frame = null;
        try {
            frame = StickerScanActivity.toCapturedFrame(image, System.currentTimeMillis());
        } catch (RuntimeException unreadable) {
            // Dropped like a frame without pixels.
        } finally {
            // The proxy is closed on every path, because the frame keeps its own bitmap and later
            // steps do not need the proxy.
            image.close();
        }
        if (frame == null) {
            activity.analyzing = false;
            return;
        }
        // Rotation 0 is passed because the captured frame's bitmap is used as it stands.
        Task<List<Barcode>> task = activity.barcodeScanner.process(InputImage.fromBitmap((Bitmap) frame.primary, 0));
        task.addOnSuccessListener(activity.executor, new StickerScanCallback(activity, frame, 1));
        // Kind 1 handles a result and kind 0 a failure; both receive the same frame.
        task.addOnFailureListener(activity.executor, new StickerScanCallback(activity, frame, 0));
    }
}
