/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

/** A point of the preview, in its own pixels. */
public final class MeteringPoint {
    final float x;
    final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
