/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

public final class Preview extends UseCase {
    SurfaceProvider surfaceProvider;

    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        // Only stored; nothing is drawn, unlike CameraX.
        this.surfaceProvider = provider;
    }

    /** Where the preview is drawn. */
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
