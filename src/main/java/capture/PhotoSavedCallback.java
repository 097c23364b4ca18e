/*
 * Receives CameraX's result for one photo file written for DeliveryPhotoCaptureActivity and
 * updates that activity's state. On success it records the file and the time under the photo's
 * type, and may switch the active type to the photo still missing. On failure it deletes the file
 * and shows a message. Both paths clear saving and redraw through refreshUi.
 */
package capture;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import com.norveza.deliveryupload.DeliveryPhotoCaptureActivity;

import java.io.File;

/**
 * The end of one delivery photo's save: keeps the file under its type (box or envelope) with its
 * time, moves on to the photo still missing, or on failure drops the file and lets the driver
 * retake it.
 */
public final class PhotoSavedCallback implements ImageCapture.OnImageSavedCallback {
    public final DeliveryPhotoCaptureActivity activity;
    public final String type;
    public final File file;
    public final int kind;

    public PhotoSavedCallback(DeliveryPhotoCaptureActivity activity, String type, File file, int kind) {
        this.activity = activity;
        this.type = type;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public void onImageSaved(ImageCapture.OutputFileResults results) {
        // Only the exact type "envelope" goes to the envelope slots; any other type is stored as
        // the box photo.
        if ("envelope".equals(type)) {
            activity.envelopeFile = file;
            // The time is taken when the save finishes, not when the shutter was pressed.
            activity.envelopeCapturedAt = System.currentTimeMillis();
        } else {
            activity.boxFile = file;
            activity.boxCapturedAt = System.currentTimeMillis();
        }
        activity.saving = false;
        // The active type moves only when it no longer needs a photo and exactly one of the two
        // types still does. After the box is saved with the envelope missing, activeType becomes
        // "envelope"; with both done it stays as it is.
        if (!activity.needsPhoto(activity.activeType) && activity.needsPhoto("box") != activity.needsPhoto("envelope")) {
            activity.activeType = activity.needsPhoto("box") ? "box" : "envelope";
        }
        activity.refreshUi();
    }

    @Override
    public void onError(ImageCaptureException exception) {
        // The result of the deletion is not checked.
        file.delete();
        activity.saving = false;
        activity.showMessage("照片保存失败，请重拍。", "No se pudo guardar la foto; tómela otra vez.");
        activity.refreshUi();
    }
}
