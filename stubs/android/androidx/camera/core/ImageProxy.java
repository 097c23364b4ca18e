/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** One camera frame: its planes (the first is luminance), size and rotation. */
public interface ImageProxy extends AutoCloseable {
    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    /** The frame as an upright ARGB bitmap. */
    Bitmap toBitmap();

    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
