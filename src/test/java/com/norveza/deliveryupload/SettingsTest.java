/*
 * Robolectric tests that drive MainActivity through its settings dialog, update check, app
 * shortcuts and background listeners, mostly against a server process from ServerStandIn. Small
 * helpers find dialog views by hint, by visible text or by spinner order. They idle the main
 * looper after each click so that posted work runs before the asserts. Tests that start a server
 * keep it in a field so the After method closes it even when an assertion fails. Preferences are
 * set either through the dialog or written straight into the delivery-upload preferences before
 * the activity is built.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings dialog, the update of the app, and what runs in the background. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Taps the settings button by its Chinese label, so it only works while the UI is in that
     * language; openSettingsEs does the same with the Spanish label.
     */
    private static AlertDialog openSettings(MainActivity activity) {
        Ui.tap(activity, "设置");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog dialog, String hint, String text) {
        // The field is looked up by its hint text, so the hint must match the dialog's layout
        // exactly.
        EditText field = Ui.find(dialog.getWindow().getDecorView(), hint);
        field.setText(text);
    }

    private static void tapIn(AlertDialog dialog, String text) {
        // Idling the main looper after the click lets work posted by the click handler, such as a
        // toast, run before the test asserts.
        ScreenText.find(dialog.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog's spinners, in the order they are shown. */
    private static Spinner spinner(AlertDialog dialog, int index) {
        // Collects spinners depth first in child order, so index 0 is the first spinner in the
        // dialog's layout and index 5 the sixth; an index past the count throws.
        java.util.ArrayList<View> spinners = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), spinners);
        return (Spinner) spinners.get(index);
    }

    private static void collect(View view, java.util.List<View> out) {
        if (view instanceof Spinner) out.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void savedSettingsHoldAfterARestart() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openSettings(activity);
        // The second choice of the first spinner switches the language, which is why the restarted
        // activity is checked for Spanish texts and its settings are opened by the Spanish label.
        // The fourth spinner's second choice makes the restarted screen show the sticker-locations
        // module instead of today's deliveries.
        spinner(dialog, 0).setSelection(1);
        spinner(dialog, 3).setSelection(1);
        // The address is entered with a trailing slash, and the assert after the restart expects
        // it back without one, so saving trims the slash.
        fill(dialog, "电脑服务器地址", server.url + "/");
        fill(dialog, "上传密码", ServerStandIn.UPLOAD_PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A second activity built from scratch can only read these values back from preferences,
        // which proves the positive button stored the choices.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Ui.texts(restarted).toString(), Ui.texts(restarted).contains("Ubicaciones de etiquetas"));
        assertFalse(Ui.texts(restarted).contains("Entregas de hoy"));
        assertEquals(server.url, restarted.getServerUrl());
        AlertDialog again = openSettingsEs(restarted);
        tapIn(again, "Probar conexión");
        // The connection result is polled with Ui.waitFor rather than asserted once, since it
        // comes after the click returns.
        Ui.waitFor(() -> "Conexión correcta; la app está al día.".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static AlertDialog openSettingsEs(MainActivity activity) {
        Ui.tap(activity, "Ajustes");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anInvalidServerAddressIsRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A known address is stored first, so the last assert can prove that the refused input
        // left it unchanged.
        activity.prefs.edit().putString("serverUrl", "http://127.0.0.1:9").commit();
        AlertDialog dialog = openSettings(activity);
        fill(dialog, "电脑服务器地址", "not a server");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal toast quotes the rejected text back to the user.
        assertTrue(ShadowToast.showedToast("服务器地址无效，未保存：not a server"));
        assertEquals("http://127.0.0.1:9", activity.getServerUrl());
    }

    @Test
    public void theConnectionTestTellsAReachableServerFromAStoppedOneOrAWrongPassword() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openSettings(activity);
        // The fields are filled but never saved, so the connection test uses the values typed into
        // the open dialog, first with a wrong password that the server answers with HTTP 401.
        fill(dialog, "电脑服务器地址", server.url);
        fill(dialog, "上传密码", "wrong");
        tapIn(dialog, "测试连接");
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("连接失败：HTTP 401"));
        fill(dialog, "上传密码", ServerStandIn.UPLOAD_PASSWORD);
        tapIn(dialog, "测试连接");
        Ui.waitFor(() -> "连接正常，已是最新版本。".equals(ShadowToast.getTextOfLatestToast()));
        // Stopping the server while the dialog stays open checks that an unreachable address also
        // gives a failure toast, whatever reason follows the prefix.
        server.close();
        tapIn(dialog, "测试连接");
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("连接失败："));
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // replaceFirst on a brace at the end swaps the final brace of sampleData for the update
        // key plus a new closing brace, so ...]}}} becomes ...]}},"update":{...}} and update sits
        // at the top level beside users and deliveries.
        String data = ServerStandIn.sampleData().replaceFirst("\\}$",
                ",\"update\":{\"versionCode\":2,\"versionName\":\"1.1\",\"file\":\"NorvezaDeliveryUpload-2.apk\"}}");
        // The named file is served from the downloads directory with nine ASCII bytes, which the
        // last assert expects to find copied into the app's update directory.
        server = ServerStandIn.start(data, "NorvezaDeliveryUpload-2.apk", "apk bytes".getBytes(StandardCharsets.UTF_8));
        // Server address and password go straight into the delivery-upload preferences before the
        // activity exists, so it starts already configured.
        app().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit().putString("serverUrl", server.url)
                .putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "检查更新");
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ScreenText.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "发现新版本。") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog is accepted, the test polls for the next started activity, which must
        // be the installer intent with the APK MIME type.
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // listFiles()[0] expects the update directory to hold exactly the downloaded file.
        assertEquals("apk bytes", new String(java.nio.file.Files.readAllBytes(activity.getUpdateDir().listFiles()[0].toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anOlderOrEqualVersionIsNotOffered() throws Exception {
        // The sample data has no update key, so the check must report that the app is current and
        // leave lastError null.
        server = ServerStandIn.start(ServerStandIn.sampleData());
        app().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit().putString("serverUrl", server.url)
                .putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "检查更新");
        Ui.waitFor(() -> "连接正常，已是最新版本。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.lastError == null);
    }

    @Test
    public void overheatingWhileScanningWithAHandheldShowsTheWarning() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        app().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit().putString("serverUrl", server.url)
                .putString("deliveryScanMode", "handheld").commit();
        MainActivity activity = LoginTest.openDeliveries(Robolectric.buildActivity(MainActivity.class));
        LoginTest.logIn(activity, ServerStandIn.TOMAS_PASSWORD);
        // Waiting for the switch-user label confirms that login finished before the thermal event
        // is sent.
        Ui.waitFor(() -> Ui.texts(activity).contains("切换用户"));
        activity.thermalListener.onThermalStatusChanged(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("设备温度过高，已降低扫描频率，请暂停红外扫描并让设备降温。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachShortcutOpensItsModule() {
        // The shortcut extra picks the module at start: today_delivery lands on stage 3 with the
        // delivery login showing, and the dynamic shortcut list must contain that id.
        Intent shortcut = new Intent(app(), MainActivity.class).putExtra("shortcut", "today_delivery");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        assertEquals(3, activity.stage);
        assertTrue(Ui.texts(activity).contains("登录今日配送"));
        assertNotNull(app().getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().stream()
                .filter(s -> s.getId().equals("today_delivery")).findFirst().orElse(null));

        // Camera permission is granted before the sticker shortcut, so stage 2 goes straight on to
        // start StickerScanActivity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity stickers = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("shortcut", "scan_sticker")).setup().get();
        assertEquals(2, stickers.stage);
        assertEquals(StickerScanActivity.class.getName(), shadowOf(stickers).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theFeedbackTestVibratesAsSet() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = openSettings(activity);
        // The sixth spinner's third choice is stored as strong at once, without pressing the
        // positive button, and the feedback test then vibrates for 130 ms.
        spinner(dialog, 5).setSelection(2);
        tapIn(dialog, "测试提示音");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(130L, shadowOf(vibrator).getMilliseconds());
        assertEquals("strong", activity.prefs.getString("vibrationIntensity", ""));
    }
}
