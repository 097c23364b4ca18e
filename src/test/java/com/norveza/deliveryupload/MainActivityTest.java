/*
 * Checks the start screen under Robolectric. It opens at stage 0 with its entry buttons and
 * today's date. Setting the language preference to es and applying it turns those entries into
 * Spanish.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsHomeScreenWithItsFourWaysIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        List<String> texts = ScreenText.of(screen);
        // Stage 0 is the start screen, and the date line is built from todayDate, the same helper
        // the delivery tests use.
        assertEquals(0, activity.stage);
        assertTrue(texts.toString(), texts.containsAll(List.of("今日配送", "送货拍照", "设置")));
        assertTrue(texts.toString(), texts.contains("日期：" + MainActivity.todayDate()));
    }

    @Test
    public void spanishSettingShowsHomeScreenInSpanish() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit writes synchronously, so the es value is already stored when applyLanguage runs
        // on the next line; the entry texts are read only after that call.
        activity.prefs.edit().putString("language", "es").commit();
        activity.applyLanguage();
        List<String> texts = ScreenText.of(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Entregas de hoy", "Fotos de reparto", "Ajustes")));
    }
}
