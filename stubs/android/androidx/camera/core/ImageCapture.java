/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    ImageCapture() {
    }

    /** The picture the camera sees: the image file the setting camera.image names. */
    public static final String PICTURE_SETTING = "camera.image";

    /** Writes the picture the camera sees to the requested file, then reports on the executor. */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        String picture = System.getProperty(PICTURE_SETTING, "");
        try {
            if (picture.isEmpty()) throw new IOException("no picture: the setting " + PICTURE_SETTING + " names none");
            // The copy happens on the calling thread before takePicture returns, unlike CameraX,
            // which captures and saves in the background.
            Files.copy(Path.of(picture), options.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException e) {
            ImageCaptureException error = new ImageCaptureException(e.getMessage(), e);
            executor.execute(() -> callback.onError(error));
        }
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
        /**
         * The mode is ignored, unlike CameraX, which applies it.
         */
        public Builder setCaptureMode(int mode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
