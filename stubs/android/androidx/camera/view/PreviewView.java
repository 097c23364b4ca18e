/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/** The camera preview's view; the stand-in camera draws nothing into it. */
public class PreviewView extends FrameLayout {
    private final MeteringPointFactory meteringPointFactory = new MeteringPointFactory();
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    /**
     * Both setters ignore their argument in this stub; in CameraX one picks a SurfaceView or
     * TextureView for the preview and the other sets how the preview is scaled.
     */
    public void setImplementationMode(ImplementationMode mode) {
    }

    public void setScaleType(ScaleType scaleType) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return meteringPointFactory;
    }

    public enum ImplementationMode {
        PERFORMANCE,
        COMPATIBLE
    }

    public enum ScaleType {
        FILL_START,
        FILL_CENTER,
        FILL_END,
        FIT_START,
        FIT_CENTER,
        FIT_END
    }
}
