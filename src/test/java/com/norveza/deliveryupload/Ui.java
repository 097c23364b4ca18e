/*
 * Static helpers that drive a Robolectric activity as a user would. They find views by text
 * through ScreenText, or EditText fields by hint, then click or type and run the main looper so
 * that posted work takes effect. waitFor polls a condition while time moves on, so answers from
 * background threads can arrive. settle drains the activity's backgroundExecutor at the end of a
 * test, and installCameraApp makes the camera's picture intent resolve to a registered activity.
 */
package com.norveza.deliveryupload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does on a screen: read it, tap a text, wait for the app. */
public final class Ui {
    private Ui() {
    }

    /**
     * Every text in the activity's window as ScreenText reads it, also used to list the screen in
     * failure messages.
     */
    public static List<String> texts(Activity activity) {
        return ScreenText.of(activity.getWindow().getDecorView());
    }

    public static void tap(Activity activity, String text) {
        View view = ScreenText.find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts(activity));
        view.performClick();
        // Idling runs what the click posted to the main thread before tap returns; work on other
        // threads still needs waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint is the given text. */
    public static void type(Activity activity, String hint, String text) {
        EditText field = find(activity.getWindow().getDecorView(), hint);
        if (field == null) throw new AssertionError("no field \"" + hint + "\" on screen: " + texts(activity));
        field.setText(text);
    }

    /**
     * Searches depth-first in child order and returns the first EditText whose hint equals the
     * text, or null if there is none.
     */
    public static EditText find(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main thread, its clock keeping pace, until the condition holds, for the background work to come back. */
    public static void waitFor(BooleanSupplier condition) {
        // The 45 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper clock on by 20 ms, so delayed posts become due, and then
            // sleeps 20 ms of real time so background threads can run. A condition met after 90 ms
            // of work returns after about five rounds.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before returning, so callers can still see it.
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets the app's background work end while the server still answers, so none of it reaches the next test. */
    public static void settle(MainActivity activity) {
        // Null when the test failed before an activity was opened.
        if (activity == null) return;
        // After shutdown the executor takes no new tasks but lets queued ones run; the wait below
        // lasts up to 60 s.
        activity.backgroundExecutor.shutdown();
        try {
            activity.backgroundExecutor.awaitTermination(60, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Delivers the results that the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera app on the phone, for the system camera's picture intent. */
    public static void installCameraApp(Activity activity) throws Exception {
        IntentFilter cameraApp = new IntentFilter("android.media.action.IMAGE_CAPTURE");
        // Intents sent with startActivity carry CATEGORY_DEFAULT, so the filter needs it to match.
        cameraApp.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        // The activity must be known to the package manager before a filter can be added for it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, cameraApp);
    }
}
