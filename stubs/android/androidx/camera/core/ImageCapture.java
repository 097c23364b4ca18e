/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

import java.io.File;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    ImageCapture() {
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        throw new UnsupportedOperationException("not yet: Delivery photos: in-app box and envelope photos, the photo page, pending uploads");
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults results);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        public Builder setCaptureMode(int mode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
