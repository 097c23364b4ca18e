/*
 * Runs delivery photos end to end against ServerStandIn. One path scans all three boxes of a
 * customer, takes photos in DeliveryPhotoCaptureActivity and expects the server check to be
 * completed with both photo flags set. The other path queues camera and gallery pictures on the
 * photo page and lets DeliveryPhotoSyncJobService or the page's sync button upload them, retrying
 * after the server was down. Setup writes a small fixed byte array as the picture file and grants
 * camera, image and location permissions; stop waits for pending work and closes the server under
 * the upload lock.
 */
package com.norveza.deliveryupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import app.delivery.DeliveryDatabase;
import app.delivery.DeliveryUploader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Delivery photos: proof of delivery in the in-app camera, and the photo page's pictures. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * Every picture in these tests is this same short byte array, written to temp or app files
     * before use.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1};
    private ServerStandIn server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = ServerStandIn.start(ServerStandIn.sampleData());
        // uploadPassword is stored next to the server URL so photo uploads can authenticate
        // without the driver login.
        RuntimeEnvironment.getApplication().getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.url).putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Path picture = Files.createTempFile("picture", ".jpg");
        Files.write(picture, JPEG);
        // The picture path is published as a JVM-wide system property, which stop() clears so it
        // cannot leak into later tests.
        System.setProperty("camera.image", picture.toString());
    }

    @After
    public void stop() {
        // Lets the activity's pending work finish before the server goes away, so a late upload
        // does not fail mid-test.
        Ui.settle(activity);
        // A photo job still trying the servers holds the upload lock, and the next test's uploads would wait behind it.
        synchronized (DeliveryUploader.dbLock) {
            server.close();
        }
        System.clearProperty("camera.image");
    }

    private void checkAllBoxes() {
        // Logs in, opens the first customer and submits three labels for the same RUT, boxes 1/3
        // to 3/3, so the delivery is fully scanned before any photo.
        activity = LoginTest.tomasDeliveries();
        Ui.tap(activity, "FERRETERIA ANDES  0/3 箱  · 待扫描");
        for (int box = 1; box <= 3; box++) {
            Ui.type(activity, "扫描或输入箱号", "YGO5|T-1|O-1|76086428-5|" + box + "/3|D");
            // Enter submits the typed label; idling the main looper applies each scan before the
            // next one is typed.
            activity.inputField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** At the customer, opens the in-app camera from the delivery screen, takes the photos it asks for, and comes back. */
    private void takeDeliveryPhotos(int photos) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.4263);
        here.setLongitude(-70.617);
        // A last known GPS fix stamped with the current time lets the delivery screen find the
        // position the photo step uses.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Ui.tap(activity, "配送照片");
        // The delivery screen starts the camera for a result, possibly after other work, so the
        // test waits until that request exists.
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The capture activity is built from the exact intent the delivery screen sent, and the
        // test waits until its camera is ready before clicking.
        DeliveryPhotoCaptureActivity camera = Robolectric.buildActivity(DeliveryPhotoCaptureActivity.class, request.intent).setup().get();
        Ui.waitFor(() -> camera.camera != null);
        for (int i = 0; i < photos; i++) {
            camera.captureButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        camera.finishWithResult();
        // Hands the capture activity's result code and intent back to the delivery screen as if
        // the system delivered them.
        shadowOf(activity).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean check(ServerStandIn server, String field) {
        try {
            JSONObject check = server.tomasCheck("T-1");
            // A missing check or an absent field counts as false; exceptions become AssertionError
            // so this can run inside a waitFor lambda.
            return check != null && check.optBoolean(field, false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void boxAndEnvelopePhotosReachTheServerAndCompleteTheDelivery() {
        checkAllBoxes();
        // Two photos count as the box photo and the envelope photo; the toast says both were
        // uploaded and the delivery completed itself, and the server's check must show all three
        // flags.
        takeDeliveryPhotos(2);
        Ui.waitFor(() -> ShadowToast.showedToast("两张照片已上传，配送已自动完成。"));
        Ui.waitFor(() -> check(server, "completed") && check(server, "boxPhotoUploaded") && check(server, "envelopePhotoUploaded"));
    }

    @Test
    public void leavingTheCameraWithoutPhotosChangesNothing() {
        checkAllBoxes();
        // With no photo taken, the upload queue must hold no live entries and the active delivery
        // must have neither the pending nor the uploaded box-photo flag.
        takeDeliveryPhotos(0);
        DeliveryDatabase uploads = new DeliveryDatabase(activity, 1);
        assertTrue(uploads.queryPendingUploads("permanent_failure = 0", null).isEmpty());
        JSONObject active = activity.loadDeliveryState("delivery").optJSONObject("active");
        assertTrue(!active.optBoolean("boxPhotoPending") && !active.optBoolean("boxPhotoUploaded"));
    }

    private MainActivity openPhotoPage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "送货拍照");
        return activity;
    }

    private void runPhotoJob() {
        DeliveryPhotoSyncJobService job = Robolectric.buildService(DeliveryPhotoSyncJobService.class).create().get();
        // onStartJob is called directly with null parameters, so the job runs one pass in the
        // test's own process.
        job.onStartJob(null);
    }

    private long storedPhotos() throws Exception {
        // The store directory exists only after a first upload, so its absence counts as zero
        // photos.
        if (!Files.exists(server.store)) return 0;
        try (Stream<Path> files = Files.walk(server.store)) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    @Test
    public void aCameraPictureAndAGalleryPictureAreQueuedAndTheJobUploadsThem() throws Exception {
        MainActivity page = openPhotoPage();
        Ui.installCameraApp(page);
        Ui.tap(page, "拍照保存");
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        // The page's camera request uses code 101 and the gallery request 102, as these asserts
        // require.
        assertEquals(101, camera.requestCode);
        // The test plays the camera app's part by writing the bytes into the photoFile the page
        // handed out, then returns RESULT_OK with no data.
        Files.write(page.photoFile.toPath(), JPEG);
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);

        File picked = new File(page.getFilesDir(), "gallery.jpg");
        Files.write(picked.toPath(), JPEG);
        Ui.tap(page, "选择图片");
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(102, gallery.requestCode);
        Uri uri = Uri.fromFile(picked);
        // The gallery answer carries a file Uri in the intent's data, the way a picker returns its
        // choice.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Both pictures must be queued before the job runs, or storedPhotos could never reach two.
        Ui.waitFor(() -> page.countsText.getText().toString().equals("待上传照片：2"));

        runPhotoJob();
        Ui.waitFor(() -> {
            try {
                return storedPhotos() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private void pickFromGallery(MainActivity page, String name) throws Exception {
        File picked = new File(page.getFilesDir(), name);
        Files.write(picked.toPath(), JPEG);
        Ui.tap(page, "选择图片");
        ShadowActivity.IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void thePageListsWhatStillWaitsAfterEachUploadOrFailedTry() throws Exception {
        MainActivity page = openPhotoPage();
        server.close();
        pickFromGallery(page, "first.jpg");
        Ui.waitFor(() -> page.countsText.getText().toString().equals("待上传照片：1"));
        Ui.tap(page, "同步待上传");
        // The failed try leaves a row whose text has the file name followed by a line break, and
        // the count stays at one.
        Ui.waitFor(() -> Ui.texts(page).stream().anyMatch(row -> row.contains("first.jpg\n")));
        assertEquals("待上传照片：1", page.countsText.getText().toString());

        // The restarted server gets a new URL, which must reach the preferences before the job
        // runs again.
        server = ServerStandIn.start(ServerStandIn.sampleData());
        page.prefs.edit().putString("serverUrl", server.url).commit();
        Thread.sleep(2100);
        runPhotoJob();
        // After the restart the job empties the queue, and a second picture then goes through the
        // page's own sync button.
        Ui.waitFor(() -> page.countsText.getText().toString().equals("待上传照片：0"));

        pickFromGallery(page, "second.jpg");
        Ui.waitFor(() -> page.countsText.getText().toString().equals("待上传照片：1"));
        Ui.tap(page, "同步待上传");
        Ui.waitFor(() -> page.countsText.getText().toString().equals("待上传照片：0"));
    }

    @Test
    public void withTheServerStoppedPhotosStayQueuedAndGoLater() throws Exception {
        MainActivity page = openPhotoPage();
        pickFromGallery(page, "gallery.jpg");
        Ui.waitFor(() -> page.countsText.getText().toString().equals("待上传照片：1"));
        server.close();
        runPhotoJob();
        DeliveryDatabase uploads = new DeliveryDatabase(page, 1);
        // One failed try is recorded as attempt_count 1 without a permanent failure, so the entry
        // stays eligible for a later run.
        Ui.waitFor(() -> uploads.queryPendingUploads("permanent_failure = 0 AND attempt_count = 1", null).size() == 1);

        server = ServerStandIn.start(ServerStandIn.sampleData());
        page.prefs.edit().putString("serverUrl", server.url).commit();
        Thread.sleep(2100);
        runPhotoJob();
        Ui.waitFor(() -> uploads.queryPendingUploads("permanent_failure = 0", null).isEmpty());
        // Exactly one file reaches the store, so the retry did not upload the picture twice.
        assertEquals(1, storedPhotos());
    }
}
