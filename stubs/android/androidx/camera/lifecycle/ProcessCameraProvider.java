/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. The provider binds use cases to a lifecycle owner and hands out a
 * camera whose focus and zoom work.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private LifecycleCamera camera;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /**
     * Owner and selector are ignored, unlike CameraX, which picks the lens by selector and closes
     * the camera when the owner is destroyed.
     */
    public synchronized LifecycleCamera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        ArrayList<UseCase> bound = new ArrayList<>(camera == null ? new ArrayList<>() : camera.useCases);
        bound.addAll(Arrays.asList(useCases));
        camera = new LifecycleCamera(bound);
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).startFrames();
        }
        return camera;
    }

    public synchronized void unbindAll() {
        if (camera != null) {
            for (UseCase useCase : camera.useCases) {
                if (useCase instanceof ImageAnalysis) ((ImageAnalysis) useCase).stopFrames();
            }
        }
        camera = null;
    }
}
