/*
 * Robolectric tests of the stocker's sticker page in MainActivity, each against a fresh server
 * process. The Before method writes the server address, upload password and stocker role into
 * preferences, grants camera and image permissions, builds the activity and opens the sticker
 * page. The After method clears the camera picture property, destroys any scanner, settles the
 * activity and stops the server. Helpers chain the real UI steps: lookUp enters a tax number,
 * shelve and typePosition save a location through dialogs, savedList reads the filtered list, and
 * pointCameraAt runs StickerScanActivity on a picture from the test resources.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The stocker's sticker page: shelf locations saved, listed, taken off, shelved in a row and synced. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    private ServerStandIn server;
    private MainActivity activity;

    @Before
    public void openStickers() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD)
                .putString("appUserRole", "stocker").commit();
        // Both permissions are granted before the activity is built, so the camera and photo taps
        // in the tests start their intents directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "贴纸货位");
    }

    @After
    public void stopServer() {
        // camera.image is a system property shared by the whole JVM, so clearing it keeps one
        // test's picture from carrying over into the next.
        System.clearProperty("camera.image");
        if (scanner != null) scanner.destroy();
        Ui.settle(activity);
        server.close();
    }

    private ActivityController<StickerScanActivity> scanner;
    /**
     * Kept so that the scanner's result can be handed back to the activity against the exact
     * request intent that started it.
     */
    private Intent scanRequest;

    private static String picture(String name) throws Exception {
        return new File(StickersTest.class.getResource("/stickers/" + name).toURI()).getPath();
    }

    /** The camera scanner, started from the sticker page, with the camera seeing the picture. */
    private StickerScanActivity pointCameraAt(String name) throws Exception {
        // The property is set before the tap, because the scanner is built from the request right
        // after and reads the picture from it.
        System.setProperty("camera.image", picture(name));
        Ui.tap(activity, "相机扫描");
        scanRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        scanner = Robolectric.buildActivity(StickerScanActivity.class, scanRequest).setup();
        return scanner.get();
    }

    private void lookUp(String rut) {
        Ui.type(activity, "扫描或输入税号", rut);
        // An ENTER key-down on the tax number field triggers the lookup, and idling lets its
        // result dialog appear before the caller continues.
        activity.taxNumberInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    private static void tapInDialog(String text) {
        View view = ScreenText.find(dialog(), text);
        // Fails with the dialog's visible texts listed, so a missing label shows what the dialog
        // offered instead.
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + ScreenText.of(dialog()));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Looks a RUT up and saves it to the letter and level picked on the shelf picker. */
    private void shelve(String rut, String letter, String level) {
        // Each tap opens the next dialog: the lookup result, the save choice, the shelf picker,
        // then the letter and the level. Picking B and 3 leaves the location field reading 货位：B-3.
        lookUp(rut);
        tapInDialog("保存新货位");
        tapInDialog("选择货位");
        tapInDialog(letter);
        tapInDialog(level);
    }

    /** Looks a RUT up and saves it to a typed position; the save dialog stays open when refused. */
    private AlertDialog typePosition(String rut, String position) {
        lookUp(rut);
        tapInDialog("保存新货位");
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        Ui.find(dialog(), "输入货架位置").setText(position);
        // The looper is not idled here, so callers idle it themselves before they check what the
        // save did.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return save;
    }

    private List<String> savedList(String search) {
        Ui.tap(activity, "已上架货位");
        // The filter is typed into the list dialog and the looper is idled, so the list is already
        // narrowed when its texts are read. The dialog is then dismissed so the next helper finds
        // its own dialog as the latest one.
        EditText filter = Ui.find(dialog(), "搜索税号或货位");
        filter.setText(search);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = ScreenText.of(dialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return rows;
    }

    @Test
    public void twoStickersOnTwoShelvesAreListedAndFoundBySearch() {
        shelve("76086428-5", "B", "3");
        assertEquals("货位：B-3", activity.locationInput.getText().toString());
        // The typed c-4 is saved upper-cased as C-4; list rows read as the tax number, a dot and
        // the position.
        typePosition("96790240-3", "c-4");
        shadowOf(Looper.getMainLooper()).idle();

        // Two stickers on two distinct tax numbers make both counts 2.
        assertEquals("已上架 2 张 · 税号 2", activity.countsText.getText().toString());
        List<String> all = savedList("");
        assertTrue(all.contains("76086428-5  ·  B-3") && all.contains("96790240-3  ·  C-4"));
        List<String> found = savedList("C-4");
        assertTrue(found.contains("96790240-3  ·  C-4") && !found.contains("76086428-5  ·  B-3"));
    }

    @Test
    public void anEmptyPositionIsRefusedAndAFixedOneLikeTheExampleIsKept() {
        // A single space counts as empty: the field shows an error, the save dialog stays open,
        // and no active record exists for the tax number.
        AlertDialog save = typePosition("76086428-5", " ");
        EditText position = Ui.find(dialog(), "输入货架位置");
        assertEquals("请输入货架位置", position.getError().toString());
        assertTrue(save.isShowing());
        assertTrue(activity.database.findActiveByTax("76086428-5").isEmpty());
        // The same open dialog is reused, and a-1-i is accepted and stored as A-1-I.
        position.setText("a-1-i");
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(savedList("").contains("76086428-5  ·  A-1-I"));
    }

    @Test
    public void continuousShelvingPutsEveryStickerOnTheFixedPosition() {
        Ui.tap(activity, "连续上架");
        // The fixed position d-1 is upper-cased to D-1. Once it is set, each lookup saves straight
        // to it with no save dialog, so two lookups give two records at D-1.
        Ui.find(dialog(), "固定货位，例如 A-1-I").setText("d-1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lookUp("76086428-5");
        lookUp("96790240-3");
        assertEquals("D-1", ((app.delivery.PendingLocation) activity.database.findActiveByTax("76086428-5").get(0)).shelfPosition);
        assertEquals("D-1", ((app.delivery.PendingLocation) activity.database.findActiveByTax("96790240-3").get(0)).shelfPosition);
    }

    @Test
    public void takingOneOffAndClearingARutChangeTheListAndTheLog() {
        // Two shelves for one tax number give two active records; taking one off leaves 1 and
        // writes an entry to the operation log.
        shelve("76086428-5", "A", "1");
        shelve("76086428-5", "A", "2");
        lookUp("76086428-5");
        tapInDialog("已拿");
        assertEquals(1, activity.database.findActiveByTax("76086428-5").size());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Ui.tap(activity, "操作日志");
        assertTrue(ScreenText.of(dialog()).toString().contains("下架/已拿"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        lookUp("76086428-5");
        tapInDialog("更多操作");
        // The first item of the more-actions menu clears every location of the tax number, after
        // which the location field shows the no-location text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.database.findActiveByTax("76086428-5").isEmpty());
        assertEquals("没有货位", activity.locationInput.getText().toString());
    }

    @Test
    public void syncSendsTheStickersAndBringsBackAnotherPhonesOne() throws Exception {
        // Before the phone syncs, another device posts the second tax number at E-4, so the first
        // sync must both upload B-3 and bring down E-4.
        server.call("POST", "/api/sticker-locations", "", new JSONObject().put("schemaVersion", 2).put("deviceId", "android-other")
                .put("syncTarget", "server").put("records", new JSONArray().put(new JSONObject().put("taxNo", "96790240-3")
                        .put("shelfPosition", "E-4").put("updatedAt", System.currentTimeMillis()))).put("events", new JSONArray()).toString());
        shelve("76086428-5", "B", "3");
        Ui.tap(activity, "同步");
        Ui.waitFor(() -> !activity.database.findActiveByTax("96790240-3").isEmpty());
        // A third record at E-5 is posted after the first sync, and the count is then awaited
        // without another tap, so the test expects the app to sync again by itself; the 3 counts
        // B-3, E-4 and E-5.
        server.call("POST", "/api/sticker-locations", "", new JSONObject().put("schemaVersion", 2).put("deviceId", "android-other")
                .put("syncTarget", "server").put("records", new JSONArray().put(new JSONObject().put("taxNo", "77123456-0")
                        .put("shelfPosition", "E-5").put("updatedAt", System.currentTimeMillis()))).put("events", new JSONArray()).toString());
        Ui.waitFor(() -> activity.countsText.getText().toString().equals("已上架 3 张 · 税号 3"));
        // Posting empty records and events from a third device id returns the server's merged
        // list, used here to check that B-3 reached the server.
        JSONObject stored = server.call("POST", "/api/sticker-locations", "", new JSONObject().put("schemaVersion", 2)
                .put("deviceId", "android-check").put("syncTarget", "server").put("records", new JSONArray()).put("events", new JSONArray()).toString());
        assertTrue(stored.getJSONArray("records").toString().contains("\"shelfPosition\":\"B-3\""));
    }

    private static boolean hasShelf(ServerStandIn server, String shelf) {
        // Wraps checked exceptions in AssertionError so the check can run inside a Ui.waitFor
        // lambda.
        try {
            return server.call("POST", "/api/sticker-locations", "", new JSONObject().put("schemaVersion", 2).put("deviceId", "android-check")
                    .put("syncTarget", "server").put("records", new JSONArray()).put("events", new JSONArray()).toString())
                    .getJSONArray("records").toString().contains("\"shelfPosition\":\"" + shelf + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void withTheServerStoppedTheJobSyncsLater() throws Exception {
        // With the server stopped, the manual sync fails, and the test waits for job 73067 to be
        // pending as the retry.
        server.close();
        shelve("76086428-5", "F", "5");
        Ui.tap(activity, "同步");
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Ui.waitFor(() -> jobs.getPendingJob(73067) != null);

        // The new server has its own empty directory and a new port, so F-5 can only arrive
        // through the job. The job is started directly with null parameters after the address
        // preference is updated.
        server = ServerStandIn.start(ServerStandIn.sampleData());
        activity.prefs.edit().putString("serverUrl", server.url).commit();
        Robolectric.buildService(StickerSyncJobService.class).create().get().onStartJob(null);
        Ui.waitFor(() -> hasShelf(server, "F-5"));
    }

    @Test
    public void aHandheldBroadcastOrACameraResultIsLookedUpAndABadCheckDigitIsNot() {
        shelve("76086428-5", "B", "3");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // A broadcast with the SCAN action and a data extra acts like a handheld scan: a known tax
        // number fills the location field and opens a dialog titled with that number.
        activity.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "76086428-5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("货位：B-3", activity.locationInput.getText().toString());
        assertEquals("76086428-5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The same number with another last digit fails validation and shows an alert instead of a
        // lookup.
        activity.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "76086428-4"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("税号无效，请检查后重试。", activity.alertView.getText().toString());

        Ui.tap(activity, "相机扫描");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A camera result is faked with taxNo and the raw scanned text; that number has no
        // location yet, and the raw text ends up in the stickerScanDebugLogs preference.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("taxNo", "96790240-3").putExtra("scanRawText", "RUT 96.790.240-3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("这个税号还没有货位。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.prefs.getString("stickerScanDebugLogs", "").contains("RUT 96.790.240-3"));
    }

    @Test
    public void theCameraReadsAStickersRutTwiceAndShowsItsLocation() throws Exception {
        shelve("76086428-5", "B", "3");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        StickerScanActivity scan = pointCameraAt("rut-76086428-5.png");
        // The scanner finishes by itself once it has read the picture, and its result intent is
        // then passed back to the activity with the original request.
        Ui.waitFor(scan::isFinishing);
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("76086428-5", result.getStringExtra("taxNo"));
        assertTrue(result.getStringExtra("scanRawText").contains("76086428-5"));
        shadowOf(activity).receiveResult(scanRequest, shadowOf(scan).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("货位：B-3", activity.locationInput.getText().toString());
        assertEquals("76086428-5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aStickerWithABadCheckDigitIsSeenButNotAccepted() throws Exception {
        StickerScanActivity scan = pointCameraAt("rut-76086428-4.png");
        // A wrong check digit keeps the scanner open with a hint instead of finishing with a
        // result.
        Ui.waitFor(() -> scan.hintText.getText().toString().equals("看到疑似税号，正在对焦确认。"));
        assertFalse(scan.isFinishing());
    }

    @Test
    public void aPhotoOfAStickerIsReadAndLookedUp() throws Exception {
        shelve("76086428-5", "C", "1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.prefs.edit().putString("driverName", "Tomás").commit();
        Ui.installCameraApp(activity);
        Ui.tap(activity, "拍照识别");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The picture is copied into the activity's photoFile before the camera result arrives
        // with no data, so the app reads the photo from that file and looks up its tax number,
        // which is shelved at C-1.
        Files.copy(Path.of(picture("rut-76086428-5.png")), activity.photoFile.toPath());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Ui.waitFor(() -> activity.locationInput.getText().toString().equals("货位：C-1"));
    }
}
