/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    final Size targetResolution;
    Executor executor;
    Analyzer analyzer;

    ImageAnalysis(Size targetResolution) {
        this.targetResolution = targetResolution;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        this.executor = null;
        this.analyzer = null;
    }

    /** A frame every 100 ms at most, and the next only once the analyzer has closed the last. */
    static final long FRAME_INTERVAL_MS = 100;
    private Thread frames;

    /** Bound to a camera: frames of the picture it sees, the image file that the setting camera.image names. */
    public synchronized void startFrames() {
        if (frames != null) return;
        frames = new Thread(this::serveFrames, "camera-frames");
        frames.setDaemon(true);
        frames.start();
    }

    public synchronized void stopFrames() {
        if (frames != null) frames.interrupt();
        frames = null;
    }

    private void serveFrames() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(FRAME_INTERVAL_MS);
                Executor executor;
                Analyzer analyzer;
                synchronized (this) {
                    executor = this.executor;
                    analyzer = this.analyzer;
                }
                String picture = System.getProperty(ImageCapture.PICTURE_SETTING, "");
                if (executor == null || analyzer == null || picture.isEmpty()) continue;
                PictureFrame frame;
                try {
                    // Frames take the picture file's size whatever target resolution was set,
                    // unlike CameraX, which picks a size near the target.
                    frame = PictureFrame.read(new File(picture));
                } catch (IOException unreadable) {
                    continue;
                }
                executor.execute(() -> analyzer.analyze(frame));
                frame.awaitClose();
            }
        } catch (InterruptedException | RejectedExecutionException ended) {
            // Unbound, or the analyzer's executor was shut down.
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        Size targetResolution;

        public Builder setTargetResolution(Size size) {
            this.targetResolution = size;
            return this;
        }

        /** Only the latest frame is ever kept: frames are handed on one at a time. */
        public Builder setBackpressureStrategy(int strategy) {
            // The argument is ignored, unlike CameraX, which honors it; here each frame always
            // waits for the last one to close.
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
