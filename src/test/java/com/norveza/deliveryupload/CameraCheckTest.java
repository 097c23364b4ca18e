/*
 * Runs DeliveryCheckScanActivity as MainActivity starts it for the sample data's first customer,
 * with a local server behind both screens. The picture the camera sees is set through the
 * camera.image system property, and labels may also arrive as SCAN broadcasts or as typed text.
 * The scan screen reports through its count, status and hint texts and finishes with a result
 * code. handBack delivers that code to the paused MainActivity, whose list and current-customer
 * line are then checked. Server records are polled with Ui.waitFor because uploads happen in the
 * background.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.KeyEvent;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The box check on the phone's camera, started from the delivery screen for the chosen customer. */
@RunWith(RobolectricTestRunner.class)
public class CameraCheckTest {
    private ServerStandIn server;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private Intent scanRequest;
    private ActivityController<DeliveryCheckScanActivity> controller;
    private DeliveryCheckScanActivity scan;

    /**
     * The scan intent is the one MainActivity itself started, so the scan screen gets the customer
     * exactly as the app passes it. MainActivity is paused as it would be behind the camera
     * screen, and the camera starts on an empty picture.
     */
    @Before
    public void openTheCameraOnFerreteria() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class);
        activity = LoginTest.tomasDeliveries(main);
        Ui.tap(activity, "FERRETERIA ANDES  0/3 箱  · 待扫描");
        show("empty.png");
        Ui.tap(activity, "相机扫码");
        scanRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        main.pause();
        controller = Robolectric.buildActivity(DeliveryCheckScanActivity.class, scanRequest).setup();
        scan = controller.get();
    }

    @After
    public void stopServer() {
        // The property is cleared so later tests don't see this picture. The scan screen is
        // destroyed only when a test hasn't already handed it back.
        System.clearProperty("camera.image");
        if (!scan.isDestroyed()) controller.destroy();
        Ui.settle(activity);
        server.close();
    }

    /** What the camera sees from now on. */
    private static void show(String picture) throws Exception {
        System.setProperty("camera.image", new File(CameraCheckTest.class.getResource("/labels/" + picture).toURI()).getPath());
    }

    private void waitForCount(String count) {
        Ui.waitFor(() -> scan.countText.getText().toString().equals(count));
    }

    /** As on the phone: the scan screen pauses, the delivery screen takes its result and comes back, the scan screen goes away. */
    private void handBack() {
        controller.pause();
        shadowOf(activity).receiveResult(scanRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        main.resume();
        controller.stop().destroy();
        Ui.waitFor(() -> true);
    }

    private void waitForServerStickers(String taskId, int count) {
        Ui.waitFor(() -> {
            try {
                JSONObject check = server.tomasCheck(taskId);
                // -1 as the default means a record without scannedStickerCount never matches.
                return check != null && check.optInt("scannedStickerCount", -1) == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eachLabelReachesTheServerWithTheStickerCountOfItsBox() throws Exception {
        // The first label goes to the scan screen and, after the hand-back, the next one goes to
        // MainActivity. Both reach the same server record.
        scan.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-1|O-1|76086428-5|1/3|D"));
        waitForCount("1/3 箱");
        waitForServerStickers("T-1", 1);
        Ui.tap(scan, "关闭");
        handBack();
        activity.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-1|O-1|76086428-5|2/3|D"));
        waitForServerStickers("T-1", 2);
        activity.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-2|O-2|96790240-3|1/2|S"));
        // A label of the other customer, scanned on the delivery screen, sets that customer's
        // sticker count to 2.
        waitForServerStickers("T-2", 2);
    }

    /** Another phone of the crew completes a customer on the server. */
    private void completeOnAnotherPhone(String task, String rut, String company, String mode, int total) throws Exception {
        // Builds the check by hand with today's date and the logged-in crew's id. Boxes run 1 to 2
        // or 1 to 3 depending on the total, with the status completed and another device id.
        String check = "{\"deliveryTaskId\":\"" + task + "\",\"crewId\":\"tomas-arroyo\",\"date\":\"" + MainActivity.todayDate()
                + "\",\"mode\":\"" + mode + "\",\"rut\":\"" + rut + "\",\"customerKey\":\"RUT:" + rut + "\",\"company\":\"" + company
                + "\",\"totalBox\":" + total + ",\"scannedBoxes\":[1,2" + (total == 3 ? ",3" : "") + "],\"status\":\"completed\",\"completed\":true,"
                + "\"deviceId\":\"other-phone\",\"updatedAt\":1000}";
        assertTrue(server.call("POST", "/api/daily-delivery-images", "", check).getBoolean("ok"));
    }

    @Test
    public void aCustomerCompletedOnAnotherPhoneTakesTheServersRecordOnBothScreens() throws Exception {
        completeOnAnotherPhone("T-1", "76086428-5", "FERRETERIA ANDES", "delivery", 3);
        // Scanning a label of a customer the server already has as completed makes the scan screen
        // take the server's completed record.
        scan.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-1|O-1|76086428-5|1/3|D"));
        Ui.waitFor(() -> MainActivity.isCompleted(scan.loadState().optJSONObject("active")));
        Ui.tap(scan, "关闭");
        handBack();

        completeOnAnotherPhone("T-2", "96790240-3", "COMERCIAL SUR", "shipping", 2);
        activity.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-2|O-2|96790240-3|1/2|S"));
        // On the delivery screen the same case shows a toast and the list reflects both
        // completions. A manual sync then reports two records and leaves the list as it was.
        Ui.waitFor(() -> ShadowToast.showedToast("该客户已被另一台手机完成，已自动刷新。"));
        Ui.waitFor(() -> Ui.texts(activity).containsAll(java.util.List.of("FERRETERIA ANDES  3/3 箱  · 已完成", "COMERCIAL SUR  2/2 箱  · 已完成 · 托运")));
        Ui.tap(activity, "同步");
        Ui.waitFor(() -> ShadowToast.showedToast("主动同步完成：2 条今日配送记录。"));
        assertTrue(Ui.texts(activity).containsAll(java.util.List.of("FERRETERIA ANDES  3/3 箱  · 已完成", "COMERCIAL SUR  2/2 箱  · 已完成 · 托运")));
    }

    @Test
    public void framesOfTheCustomersLabelsCountTheBoxesToCompleteAndTheResultIsShown() throws Exception {
        // Each frame shows one more of the customer's labels, and the count gains a check mark
        // once it reaches 3/3.
        for (int box = 1; box <= 3; box++) {
            show("t1-box" + box + ".png");
            waitForCount((box == 3 ? "✓ " : "") + box + "/3 箱");
        }
        Ui.tap(scan, "完成");
        Ui.waitFor(scan::isFinishing);
        // Finishing hands back result code 2 with the delivery mode.
        assertEquals(2, shadowOf(scan).getResultCode());
        assertEquals("delivery", shadowOf(scan).getResultIntent().getStringExtra("deliveryCheckMode"));
        handBack();
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  3/3 箱  · 装车中"));
        Ui.waitFor(() -> {
            try {
                JSONObject check = server.tomasCheck("T-1");
                return check != null && check.getJSONArray("scannedBoxes").length() == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anotherCustomersLabelIsRefusedAnEmptyFrameChangesNothingAndLeavingHandsBackNothing() throws Exception {
        // An empty picture keeps the count at 0/3. Another customer's label is refused without
        // counting, and an empty picture afterwards clears visibleKeys.
        waitForCount("0/3 箱");
        show("t2-box1.png");
        Ui.waitFor(() -> scan.statusText.getText().toString().equals("⚠ 客户不一致，不计入已扫。"));
        show("empty.png");
        Ui.waitFor(() -> scan.visibleKeys.isEmpty());
        assertEquals("0/3 箱", scan.countText.getText().toString());
        Ui.tap(scan, "关闭");
        // Closing without counting hands back RESULT_CANCELED, and the main screen keeps the
        // customer unchanged.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        handBack();
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  0/3 箱  · 待扫描"));
    }

    @Test
    public void aLabelHeldInViewCountsOnceAndAgainOnlyAfterThreeFramesAway() throws Exception {
        show("t1-box1.png");
        waitForCount("1/3 箱");
        String counted = scan.statusText.getText().toString();
        // While the label stays in view, lastGoodScanAt moves more than 500 ms ahead without the
        // status changing, so the label isn't counted again.
        long seen = scan.lastGoodScanAt;
        Ui.waitFor(() -> scan.lastGoodScanAt > seen + 500);
        assertEquals(counted, scan.statusText.getText().toString());
        show("empty.png");
        // Only after the picture goes empty and the scan is marked lost does showing the label
        // again give the repeat message, with the count still 1/3.
        Ui.waitFor(() -> scan.visibleKeys.isEmpty() && scan.lastScanLost);
        show("t1-box1.png");
        Ui.waitFor(() -> scan.statusText.getText().toString().equals("重复扫描，不增加箱数。"));
        assertEquals("1/3 箱", scan.countText.getText().toString());
    }

    @Test
    public void aHandheldOrTypedCodeCountsTheTotalLocksAndClearingHandsTheCustomerBackToBeReset() {
        scan.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-1|O-1|76086428-5|1/3|D"));
        waitForCount("1/3 箱");
        // The manual-entry field is typed into and submitted with Enter, and it counts like a
        // scanned label.
        Ui.type(scan, "扫不进去？手动补录", "YGO5|T-1|O-1|76086428-5|2/3|D");
        scan.hiddenInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForCount("2/3 箱");
        Ui.tap(scan, "出车前锁定总箱数");
        Ui.waitFor(() -> scan.lockButton.getText().toString().equals("总箱数已锁定"));
        // Clearing the customer finishes with result code 3, after which the main screen has no
        // customer chosen.
        Ui.tap(scan, "清除当前客户");
        Ui.waitFor(scan::isFinishing);
        assertEquals(3, shadowOf(scan).getResultCode());
        handBack();
        assertTrue(Ui.texts(activity).contains("当前客户：未选择"));
    }

    @Test
    public void theDriverFocusesDefersTheRestToTheNextLoadAndIsWarnedWhenThePhoneOverheats() {
        scan.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", "YGO5|T-1|O-1|76086428-5|1/3|D"));
        waitForCount("1/3 箱");
        // Tapping the preview starts focusing, and the wait also needs the camera to be no longer
        // starting.
        scan.cameraView.performClick();
        Ui.waitFor(() -> scan.statusText.getText().toString().equals("正在对焦…") && !scan.cameraStarting);
        Ui.tap(scan, "下次装车");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With one of three boxes counted, deferring reports two boxes for the next load.
        Ui.waitFor(() -> scan.statusText.getText().toString().startsWith("已安排下次装车：2 箱。"));
        // A severe thermal status makes the hint warn about device temperature.
        shadowOf((PowerManager) scan.getSystemService(Context.POWER_SERVICE)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        Ui.waitFor(() -> scan.hintText.getText().toString().startsWith("设备温度过高"));
    }

    @Test
    public void inAutoModeALabelWithoutModeWaitsForItsCustomersModeAndAShippingOneAsksForTheDepotAddress() throws Exception {
        // The scan screen is rebuilt after the preference changes, so the new one starts in auto
        // mode.
        activity.prefs.edit().putString("deliveryCheckCustomerSwitchMode", "auto").commit();
        controller.destroy();
        controller = Robolectric.buildActivity(DeliveryCheckScanActivity.class, scanRequest).setup();
        scan = controller.get();
        show("t2-box1-nomode.png");
        // The label without a mode takes its customer's mode. The count shows 1/2 with sticker
        // count 2, the customer is recorded as shipping, and that in turn asks for the depot
        // address.
        waitForCount("1/2 箱 · 贴纸 2");
        assertEquals("自动识别 · 当前：托运", scan.modeHintText.getText().toString());
        assertEquals("shipping", scan.modeByCustomer.get("RUT:96790240-3"));
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "选择托运部地址".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
