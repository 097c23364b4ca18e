/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
