/*
 * Exercises the box check on MainActivity's own input, with the sample data's first customer
 * chosen and a ServerStandIn server behind it. Labels arrive either as a SCAN broadcast or typed
 * into the input field with Enter. Each outcome shows in checkResultText, in the current-customer
 * line and, in the background, in the server's check record. Further tests cover hand entry, the
 * missing-box list, next-load deferral, reset, delete, the Spanish voice clips and the outbox that
 * holds checks while the server is down.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.delivery.CachedUploadResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Checking the current customer's boxes by their labels, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoxCheckTest {
    /**
     * Label template for the first customer, filled with the box number out of 3. Labels of the
     * second customer differ in the task, order and tax fields.
     */
    private static final String BOX = "YGO5|T-1|O-1|76086428-5|%d/3|D";
    private ServerStandIn server;
    private MainActivity activity;

    @Before
    public void chooseFerreteria() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        activity = LoginTest.tomasDeliveries();
        Ui.tap(activity, "FERRETERIA ANDES  0/3 箱  · 待扫描");
    }

    @After
    public void stopServer() {
        Ui.settle(activity);
        server.close();
    }

    private void broadcast(String label) {
        // The receiver runs on the main looper, so the looper is idled before any result is read.
        activity.sendBroadcast(new Intent("com.norveza.deliveryupload.SCAN").putExtra("data", label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(String label) {
        Ui.type(activity, "扫描或输入箱号", label);
        // Enter submits the typed text, and idling lets the check finish before the assertions.
        activity.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String result() {
        return activity.checkResultText.getText().toString();
    }

    private String dialogText() {
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        return ScreenText.of(dialog).toString();
    }

    private void chooseItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirmDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedAndTypedLabelsCountUpToCompleteAndReachTheServer() throws Exception {
        broadcast(String.format(BOX, 1));
        type(String.format(BOX, 2));
        broadcast(String.format(BOX, 3));
        assertEquals("箱号完整，已保存到今日配送。", result());
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  3/3 箱  · 装车中"));
        Ui.waitFor(() -> {
            try {
                JSONObject check = server.tomasCheck("T-1");
                return check != null && check.getJSONArray("scannedBoxes").length() == 3 && check.getBoolean("allScanned");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The clip the Spanish voice plays for the last label, null for none; the clip then ends. */
    private String spoken() throws Exception {
        // No player at all means nothing was played for the last label.
        if (activity.feedback.player == null) return null;
        int clip = shadowOf(activity.feedback.player).getSourceResId();
        // The chosen clip must be a real, non-empty raw resource.
        assertTrue(activity.getResources().openRawResourceFd(clip).getLength() > 0);
        // Two seconds of looper time outlast the 400 ms clips set by the voice test, so playback
        // has ended before the next label.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return activity.getResources().getResourceEntryName(clip) + "/" + activity.getResources().getResourceTypeName(clip);
    }

    @Test
    public void theVoiceSpeaksEachOutcomeWhenOn() throws Exception {
        // Every clip reports a 400 ms duration, which spoken() waits past.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        type(String.format(BOX, 1));
        assertEquals("status_0409/raw", spoken());
        type("YGO5|T-2|O-2|96790240-3|1/2|D");
        assertEquals("status_0910/raw", spoken());
        type(String.format(BOX, 2));
        // The clip for box 2 is consumed without being checked.
        spoken();
        type(String.format(BOX, 3));
        assertEquals("status_0411/raw", spoken());
        // With the voice turned off, even a repeated label leaves no player.
        activity.prefs.edit().putBoolean("spanishVoiceEnabled", false).commit();
        type(String.format(BOX, 3));
        assertNull(spoken());
    }

    @Test
    public void anotherCustomersLabelAndARepeatedOneAreRefused() {
        // One good scan first, so the count that must survive the three refusals is 1/3.
        type(String.format(BOX, 1));
        type("YGO5|T-2|O-2|96790240-3|1/2|D");
        assertEquals("⚠ 客户不一致，不计入已扫。", result());
        type(String.format(BOX, 1));
        assertEquals("重复扫描，不增加箱数。", result());
        type("not a label");
        assertEquals("二维码无效，请扫描贴纸上的箱号二维码。", result());
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  1/3 箱  · 装车中"));
    }

    @Test
    public void aBoxEnteredByHandCountsLikeAScannedOne() {
        // Box 1 is scanned and box 3 is chosen by hand, leaving box 2 as the only one missing.
        type(String.format(BOX, 1));
        Ui.tap(activity, "手动补录");
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ScreenText.find(dialog, "箱 3/3").performClick();
        confirmDialog();
        assertEquals("扫描成功，整单还差 1 箱：O-1-2", result());
    }

    @Test
    public void theMissingListNamesTheBoxesNotScanned() {
        type(String.format(BOX, 2));
        Ui.tap(activity, "缺少箱号");
        // Only box 2 is scanned, so boxes 1 and 3 are missing and are listed as "O-1-1, 3": the
        // full name for the first, then just the number.
        assertTrue(dialogText(), dialogText().contains("缺少箱号：\nO-1-1, 3"));
    }

    @Test
    public void nextLoadDefersTheRemainingBoxesHereAndOnTheServer() throws Exception {
        type(String.format(BOX, 1));
        // After box 1, the two remaining boxes are deferred. The server then shows the deferred
        // status with two box numbers.
        Ui.tap(activity, "下次装车");
        confirmDialog();
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  1/3 箱  · 下次装车"));
        Ui.waitFor(() -> {
            try {
                JSONObject check = server.tomasCheck("T-1");
                return check != null && "deferred".equals(check.optString("status")) && check.getJSONArray("deferredBoxNumbers").length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void resetClearsTheCustomerHereAndOnTheServer() throws Exception {
        type(String.format(BOX, 1));
        // Waits until the server holds the scan, so the reset has a record there to remove.
        Ui.waitFor(() -> {
            try {
                JSONObject check = server.tomasCheck("T-1");
                return check != null && check.getJSONArray("scannedBoxes").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        Ui.tap(activity, "更多操作");
        // Item 0 of the more-actions list resets the customer; in the next test, item 1 deletes
        // the record.
        chooseItem(0);
        confirmDialog();
        assertTrue(Ui.texts(activity).contains("当前客户：未选择"));
        Ui.waitFor(() -> {
            try {
                return server.tomasCheck("T-1") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void deleteRemovesTheRecordHereAndOnTheServer() throws Exception {
        Ui.tap(activity, "更多操作");
        chooseItem(1);
        confirmDialog();
        Ui.waitFor(() -> Ui.texts(activity).contains("当前客户：未选择"));
        // After the delete, no row of that customer is left in the list.
        assertFalse(Ui.texts(activity).stream().anyMatch(t -> t.startsWith("FERRETERIA")));
        assertNull(server.tomasCheck("T-1"));
    }

    @Test
    public void withTheServerDownTheCheckWaitsInTheOutboxAndTheJobSendsItLater() throws Exception {
        // With the server down, the scan still counts locally. The check is queued with one failed
        // attempt and a pending job of id 73065.
        server.close();
        type(String.format(BOX, 1));
        assertTrue(Ui.texts(activity).contains("当前客户：FERRETERIA ANDES  1/3 箱  · 装车中"));
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Ui.waitFor(() -> jobs.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 73065));
        assertEquals(1, activity.eventStore.findCheckEvent("T-1").attemptCount);

        // A new server starts and the app is pointed at its url. The job service is then run
        // directly, without the scheduler, and the queued event leaves the store once it has been
        // sent.
        server = ServerStandIn.start(ServerStandIn.sampleData());
        activity.prefs.edit().putString("serverUrl", server.url).commit();
        Thread.sleep(2100);
        DeliveryCheckEventSyncJobService job = Robolectric.buildService(DeliveryCheckEventSyncJobService.class).create().get();
        job.onStartJob(null);
        Ui.waitFor(() -> activity.eventStore.findCheckEvent("T-1") == null);
        assertEquals(1, server.tomasCheck("T-1").getJSONArray("scannedBoxes").length());
    }
}
