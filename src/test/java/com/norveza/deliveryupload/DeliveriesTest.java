/*
 * Checks how the logged-in driver's delivery list follows the server. A manual sync picks up box
 * counts changed elsewhere, and picking a customer from the dialog makes it current. A failed sync
 * keeps the local rows, and an echoed check overwrites local state only when it is newer. Each
 * test starts a fresh ServerStandIn, points the app's preferences at it, then logs in through
 * LoginTest and runs against the list that login leaves on screen.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Today's deliveries of the logged-in crew, kept in step with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeliveriesTest {
    private ServerStandIn server;
    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        // The URL must be in the delivery-upload preferences before the activity is built, since
        // login and sync take the server address from there; commit writes synchronously, so the
        // value is in place when the next line runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).commit();
        // Returns only once the first customer row shows 0/3, so every test starts from a loaded
        // list with nothing scanned.
        activity = LoginTest.tomasDeliveries();
    }

    /**
     * Runs even when a test fails, so no server outlives its test and blocks the next test's
     * start.
     */
    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void aCheckStoredOnTheServerShowsAfterASync() throws Exception {
        // Only the server copy changes; the phone's row still reads 0/3 until the sync below
        // fetches it.
        server.checkTwoBoxesOnAnotherPhone();

        Ui.tap(activity, "同步");
        // Waiting on the row text rather than the toast proves the fetched check was merged into
        // the visible list: the row moves from 0/3 to 2/3 and its status changes.
        Ui.waitFor(() -> Ui.texts(activity).contains("FERRETERIA ANDES  2/3 箱  · 装车中"));
        assertEquals("主动同步完成：2 条今日配送记录。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingACustomerMakesItTheCurrentOne() {
        Ui.tap(activity, "选择客户");
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ScreenText.find(dialog, "COMERCIAL SUR  0/2 箱  · 待扫描 · 托运").performClick();
        // Runs whatever the click left on the main looper, so the label and mode are updated
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Ui.texts(activity).toString(), Ui.texts(activity).contains("当前客户：COMERCIAL SUR  0/2 箱  · 待扫描 · 托运"));
        // Choosing the row tagged 托运 also switches the activity's mode to shipping, which the
        // label alone would not prove.
        assertEquals("shipping", activity.currentMode);
    }

    @Test
    public void aFailedSyncSaysWhyAndKeepsTheList() {
        // With the server closed before the tap, the sync must fail; the toast prefix says local
        // records are kept, and the two asserts check that both rows keep their old counts.
        server.close();
        Ui.tap(activity, "同步");
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("同步失败，已保留本机记录："));
        assertTrue(Ui.texts(activity).contains("FERRETERIA ANDES  0/3 箱  · 待扫描"));
        assertTrue(Ui.texts(activity).contains("COMERCIAL SUR  0/2 箱  · 待扫描 · 托运"));
    }

    @Test
    public void theServersEchoOfTheCurrentCustomerKeepsWhatWasSavedSinceAndANewerCopyWins() throws Exception {
        // checkEventOf must carry the caller's updatedAt through unchanged, because the newer-copy
        // rule tested below compares exactly that field.
        JSONObject sent = MainActivity.checkEventOf(new JSONObject().put("updatedAt", 100), MainActivity.todayDate(), "tomas-arroyo", "phone", "tomas");
        assertEquals(100, sent.getLong("updatedAt"));
        // Tapping the row makes it the active delivery, so the loaded state has an active entry to
        // copy.
        Ui.tap(activity, "FERRETERIA ANDES  0/3 箱  · 待扫描");
        JSONObject state = activity.loadDeliveryState("delivery");
        // The round trip through a string gives the echo its own copy, so setting the pending flag
        // on the state below does not reach the echo.
        JSONObject echo = new JSONObject(state.getJSONObject("active").toString());
        state.getJSONObject("active").put("boxPhotoPending", true);
        activity.saveDeliveryState(state);
        // The echo has the same updatedAt as the saved copy, so it must not erase the
        // boxPhotoPending flag saved after the echo was taken.
        MainActivity.applyServerChecks(activity, new JSONObject().put("checks", new JSONArray().put(echo)), false);
        assertTrue(activity.loadDeliveryState("delivery").getJSONObject("active").optBoolean("boxPhotoPending"));

        // One tick newer and carrying one scanned box, the server copy now wins and its box list
        // replaces the local one.
        echo.put("updatedAt", echo.getLong("updatedAt") + 1).put("scannedBoxes", new JSONArray().put(1));
        MainActivity.applyServerChecks(activity, new JSONObject().put("checks", new JSONArray().put(echo)), false);
        assertEquals(1, activity.loadDeliveryState("delivery").getJSONObject("active").getJSONArray("scannedBoxes").length());
    }
}
