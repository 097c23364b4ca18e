/*
 * Stand-in for CameraX (androidx.camera), which no registry here serves: the public names and
 * members that the app calls. See stubs/android/androidx/camera/lifecycle/ProcessCameraProvider.java.
 */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    final MeteringPoint point;
    final long autoCancelMillis;

    FocusMeteringAction(Builder builder) {
        this.point = builder.point;
        this.autoCancelMillis = builder.autoCancelMillis;
    }

    public static final class Builder {
        final MeteringPoint point;
        long autoCancelMillis = 5000;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        /**
         * No check here, unlike CameraX, which rejects a duration below 1.
         */
        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            autoCancelMillis = unit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
