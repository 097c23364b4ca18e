/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.lifecycle;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/** The camera bound to an activity's lifecycle, with the use cases bound to it. */
public final class LifecycleCamera implements Camera, CameraControl, CameraInfo, ZoomState {
    /** The stand-in's lens: a plain 1x to 4x digital zoom. */
    static final float MAX_ZOOM = 4.0f;

    final List<UseCase> useCases;
    float zoomRatio = 1.0f;
    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(this);

    LifecycleCamera(List<UseCase> useCases) {
        this.useCases = useCases;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    @Override
    public float getMaxZoomRatio() {
        return MAX_ZOOM;
    }

    /** A fixed-focus lens: focusing always succeeds at once. */
    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        ResolvableFuture<FocusMeteringResult> result = ResolvableFuture.create();
        result.set(new FocusMeteringResult(true));
        return result;
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ResolvableFuture<Void> result = ResolvableFuture.create();
        if (ratio < 1.0f || ratio > MAX_ZOOM) {
            result.setException(new IllegalArgumentException("zoom ratio " + ratio + " out of range"));
        } else {
            // The zoom state is never posted anew, unlike CameraX, whose observers see each
            // change.
            zoomRatio = ratio;
            result.set(null);
        }
        return result;
    }
}
