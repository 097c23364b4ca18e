/*
 * Checks two parts of DeliveryUploader. One is how writeDeliveryMetadata turns a pipe-separated
 * photo note into multipart form fields. The other is how uploadPendingPhotosWith treats
 * pending_uploads rows when the server fails, refuses the password or accepts. Each upload test
 * first writes serverUrl, and uploadPassword where needed, to the delivery-upload preferences. It
 * seeds rows through pending so that attempt counts and due times are set by hand.
 */
package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import com.norveza.deliveryupload.ServerStandIn;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a delivery photo carries to the server, and when a failed one is tried again. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadRulesTest {
    private static String metadata(String note) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedOutputStream output = new BufferedOutputStream(bytes);
        DeliveryUploader.writeDeliveryMetadata(output, "B", note);
        // The buffered stream keeps written bytes until it is flushed, so without this the
        // captured text could be empty or cut short.
        output.flush();
        return bytes.toString("UTF-8");
    }

    private static String field(String name, String value) {
        // The expected part includes the header, the blank CRLF line and the value's trailing
        // CRLF, so a match proves the exact value and not just a prefix.
        return "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    @Test
    public void aDeliveryPhotoCarriesItsOrderAndTheCustomersFields() throws Exception {
        String details = new JSONObject().put("company", "FERRETERIA ANDES").put("totalBox", 3).put("operator", "tomas")
                .put("scannedBoxes", new org.json.JSONArray("[1,2,3]")).toString();
        // The note's fields are tag, mode, task, order, rut and photo type, with the details JSON
        // as a seventh field in Base64. NO_WRAP keeps that field free of line breaks.
        String form = metadata("delivery-check-photo|shipping|T-1|O-1|76086428-5|envelope|"
                + Base64.encodeToString(details.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        for (String[] expected : new String[][] {{"mode", "shipping"}, {"taskId", "T-1"}, {"orderId", "O-1"}, {"rut", "76086428-5"},
                {"photoType", "envelope"}, {"company", "FERRETERIA ANDES"}, {"totalBox", "3"}, {"operator", "tomas"},
                {"scannedBoxes", "[1,2,3]"}, {"deliveryBatchNumber", "1"}}) {
            assertTrue(expected[0], form.contains(field(expected[0], expected[1])));
        }

        // Without the seventh field, no company or other details field is written. A note under a
        // different leading tag writes nothing at all.
        String bare = metadata("delivery-check-photo|delivery|T-1|O-1|76086428-5|box");
        assertTrue(bare.contains(field("photoType", "box")) && !bare.contains("company"));
        assertEquals("", metadata("photo-page|2026-12-15"));
    }

    private static long pending(DeliveryDatabase uploads, File image, int attempts, long nextAttemptAt) {
        uploads.insertPendingUpload("2026-12-15", "CARLOS RIVA", "p.jpg", image.getAbsolutePath(), "");
        // The new row's id is read back as max(id). Its attempt_count and next_attempt_at are then
        // overwritten directly in SQL to set up each case.
        Cursor last = uploads.getReadableDatabase().rawQuery("SELECT max(id) FROM pending_uploads", null);
        last.moveToFirst();
        long id = last.getLong(0);
        last.close();
        uploads.getWritableDatabase().execSQL("UPDATE pending_uploads SET attempt_count = ?, next_attempt_at = ? WHERE id = ?",
                new Object[] {attempts, nextAttemptAt, id});
        return id;
    }

    /** attempt_count, permanent_failure, next_attempt_at of a row. */
    private static long[] row(DeliveryDatabase uploads, long id) {
        Cursor cursor = uploads.getReadableDatabase().rawQuery(
                "SELECT attempt_count, permanent_failure, next_attempt_at FROM pending_uploads WHERE id = ?", new String[] {String.valueOf(id)});
        cursor.moveToFirst();
        long[] values = {cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)};
        cursor.close();
        return values;
    }

    private static File image() throws Exception {
        File image = File.createTempFile("photo", ".jpg");
        Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16});
        return image;
    }

    @Test
    public void unreachableServersBackOffUntilTheLastAttemptAndFutureRetriesWait() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit().putString("serverUrl", "http://localhost:9").commit();
        DeliveryDatabase uploads = new DeliveryDatabase(context, 1);
        // third fails once more and reaches attempt 3. last starts at 29 and turns permanent on
        // this failure. later is due ten minutes ahead and must be skipped.
        long third = pending(uploads, image(), 2, 0);
        long last = pending(uploads, image(), 29, 0);
        long later = pending(uploads, image(), 1, System.currentTimeMillis() + 600000);

        long before = System.currentTimeMillis();
        DeliveryUploader.uploadPendingPhotosWith(context, uploads);
        long[] retried = row(uploads, third);
        assertEquals(3, retried[0]);
        assertEquals(0, retried[1]);
        // The next try must fall 8000 ms after the failure. It is checked against the window from
        // before to now, so the test holds however long the run took.
        assertTrue(retried[2] >= before + 8000 && retried[2] <= System.currentTimeMillis() + 8000);
        assertEquals(1, row(uploads, last)[1]);
        // Its count stays at 1, which shows that rows whose next_attempt_at lies ahead are not
        // tried.
        assertEquals(1, row(uploads, later)[0]);
    }

    @Test
    public void aPhotoGoesFirstToTheServerOfTheSettings() throws Exception {
        try (ServerStandIn server = ServerStandIn.start(ServerStandIn.sampleData())) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE).edit().putString("serverUrl", server.url)
                    .putString("uploadPassword", ServerStandIn.UPLOAD_PASSWORD).commit();
            DeliveryDatabase uploads = new DeliveryDatabase(context, 1);
            pending(uploads, image(), 0, 0);
            long before = System.currentTimeMillis();
            // current is 1 after one run over the single seeded row, which the server started here
            // is expected to accept with the matching password.
            assertEquals(1, DeliveryUploader.uploadPendingPhotosWith(context, uploads).current);
            // Each unreachable built-in server alone takes over 5 s of retries.
            assertTrue(System.currentTimeMillis() - before < 5000);
        }
    }

    @Test
    public void aRefusedPasswordIsNotTriedAgain() throws Exception {
        try (ServerStandIn server = ServerStandIn.start(ServerStandIn.sampleData())) {
            Context context = RuntimeEnvironment.getApplication();
            SharedPreferences prefs = context.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE);
            prefs.edit().putString("serverUrl", server.url).putString("uploadPassword", "wrong").commit();
            DeliveryDatabase uploads = new DeliveryDatabase(context, 1);
            long id = pending(uploads, image(), 0, 0);
            DeliveryUploader.uploadPendingPhotosWith(context, uploads);
            // The row starts at 0 attempts and is marked permanent after one run, instead of being
            // given a later retry time.
            assertEquals(1, row(uploads, id)[1]);
        }
    }
}
