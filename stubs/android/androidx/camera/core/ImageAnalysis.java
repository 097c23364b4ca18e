/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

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
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution);
        }
    }
}
