/*
 * Prints MainActivity's visible texts, top to bottom, after starting it with a chosen language.
 */
package com.norveza.deliveryupload;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity under Robolectric on this machine and prints
 * what its screen shows, top to bottom. -Dlanguage=es shows it in Spanish.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // A bare Activity serves only to reach the delivery-upload preferences. The language comes
        // from the language system property, or zh when it is unset, and is committed
        // synchronously before MainActivity is built.
        Activity probe = Robolectric.buildActivity(Activity.class).get();
        probe.getSharedPreferences("delivery-upload", Activity.MODE_PRIVATE).edit()
                .putString("language", System.getProperty("language", "zh")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("---- screen ----");
        for (String text : ScreenText.of(activity.getWindow().getDecorView())) System.out.println(text);
        System.out.println("----------------");
    }
}
