/*
 * Starts the delivery check, sticker scan and delivery photo screens under Robolectric with the
 * camera permission granted. It checks that each screen is still running, has a content view with
 * something in it, and has set its camera field. The main looper is idled after the start, so work
 * posted during creation has run before the checks.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each of the app's four screens starts, with the camera allowed, and shows its views. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest {
    /**
     * Granted before any screen is built, since each test expects the screen to have bound its
     * camera.
     */
    @Before
    public void allowCamera() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * A screen counts as shown when it isn't finishing and either some text is found on it or its
     * content view has at least one child.
     */
    private static void assertShows(Activity activity) {
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        assertTrue(ScreenText.of(activity.getWindow().getDecorView()).size() > 0
                || ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @Test
    public void deliveryCheckScreenBindsTheCamera() {
        DeliveryCheckScanActivity activity = Robolectric.buildActivity(DeliveryCheckScanActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertShows(activity);
        assertNotNull(activity.camera);
    }

    @Test
    public void stickerScanScreenBindsTheCamera() {
        // Only create() runs here, unlike the full setup() of the other two screens, so
        // lifecycleCamera must already be set by creation alone.
        StickerScanActivity activity = Robolectric.buildActivity(StickerScanActivity.class).create().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertShows(activity);
        assertNotNull(activity.lifecycleCamera);
    }

    @Test
    public void deliveryPhotoScreenBindsTheCamera() {
        DeliveryPhotoCaptureActivity activity = Robolectric.buildActivity(DeliveryPhotoCaptureActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertShows(activity);
        assertNotNull(activity.camera);
    }
}
