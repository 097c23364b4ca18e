/*
 * Moves queued delivery photos and related JSON data from the device to a list of candidate upload
 * servers. uploadPendingPhotos takes dbLock, reads due rows from pending_uploads and hands each
 * one to uploadPhotoToAnyServer, which walks a de-duplicated server list and calls uploadPhoto to
 * stream a multipart form. A successful upload deletes the row and its file, while a failed one
 * records a backoff time or a permanent flag. postDailyDeliveryImage and syncStickerLocations send
 * JSON bodies through the postJson helpers, each with its own retry loop. The server choice and
 * upload password live in the "delivery-upload" shared preferences, and a server that answers
 * successfully is written back there so later runs try it first.
 */
package app.delivery;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.norveza.deliveryupload.MainActivity;
import com.norveza.deliveryupload.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members, and as an abstract class it cannot be instantiated directly, so every
 * entry point is a static method.
 */
public abstract class DeliveryUploader {
  /**
   * Default server: normalizeServerUrl returns it for blank or retired entries, and it is the
   * second candidate in every server list built below.
   */
  final static String AutoServerUrl = "http://upload-server.example:8787";
  /**
   * Tried right after AutoServerUrl in both the photo and the daily-image server lists.
   */
  final static String FallbackServerUrl = "http://192.168.1.35:8787";
  /**
   * Always added last to both candidate lists, so it is tried after the other built-in servers.
   */
  final static String StatusServerUrl = "https://photo-upload.example";
  /**
   * Used whenever the stored uploadPassword preference is blank, missing or equal to the legacy
   * marker string; see postDailyDeliveryImage and uploadPendingPhotosWith.
   */
  final static String DefaultUploadPassword = "UPLOAD_PASSWORD_PLACEHOLDER";
  /**
   * Pauses between tries in postJsonWithRetry: three delays allow up to four attempts and at most
   * 750 + 1500 + 3000 = 5250 ms of sleeping per call.
   */
  public final static long[] retryDelaysMs = new long[] {750, 1500, 3000};
  /**
   * Monitor taken by uploadPendingPhotos, so only one thread at a time opens the delivery database
   * and drains the queue through that path.
   */
  public final static Object dbLock = new Object();
  /**
   * Per-server pauses in uploadPhotoToAnyServer: four tries per server, sleeping 750, 1500 and
   * 3000 ms between them.
   */
  public final static long[] photoRetryDelaysMs = new long[] {750, 1500, 3000};
  /**
   * Pause schedule for each sticker-sync page request in syncStickerLocations, giving four tries
   * per page.
   */
  public final static long[] stickerRetryDelaysMs = new long[] {750, 1500, 3000};
  /**
   * Cap on the stored attempt_count; a row that reaches 30 is flagged permanent_failure and is no
   * longer picked by the pending query.
   */
  final static int maxPhotoAttempts = 30;
  /**
   * 8 MiB = 8,388,608 bytes; uploadPhoto rejects larger files before opening a connection, and
   * uploadPendingPhotosWith treats that message as permanent.
   */
  final static int MaxImageBytes = 8 * 1024 * 1024;
  /**
   * 256 KiB = 262,144 bytes, used as the file read buffer, the request output buffer and the HTTP
   * chunk size in uploadPhoto.
   */
  final static int ImageStreamBufferBytes = 256 * 1024;
  /**
   * Five hundred resource ids in order; getStatusMessageIds picks entry statusCode - 1, so code 1
   * gives the first entry and code 500 the last.
   */
  public final static int[] statusMessageIds = new int[] {
    R.raw.status_0409, R.raw.status_0410, R.raw.status_0411, R.raw.status_0412, R.raw.status_0413, R.raw.status_0414, R.raw.status_0415, R.raw.status_0416, R.raw.status_0417, R.raw.status_0418,
    R.raw.status_0419, R.raw.status_0420, R.raw.status_0421, R.raw.status_0422, R.raw.status_0423, R.raw.status_0424, R.raw.status_0425, R.raw.status_0426, R.raw.status_0427, R.raw.status_0428,
    R.raw.status_0429, R.raw.status_0430, R.raw.status_0431, R.raw.status_0432, R.raw.status_0433, R.raw.status_0434, R.raw.status_0435, R.raw.status_0436, R.raw.status_0437, R.raw.status_0438,
    R.raw.status_0439, R.raw.status_0440, R.raw.status_0441, R.raw.status_0442, R.raw.status_0443, R.raw.status_0444, R.raw.status_0445, R.raw.status_0446, R.raw.status_0447, R.raw.status_0448,
    R.raw.status_0449, R.raw.status_0450, R.raw.status_0451, R.raw.status_0452, R.raw.status_0453, R.raw.status_0454, R.raw.status_0455, R.raw.status_0456, R.raw.status_0457, R.raw.status_0458,
    R.raw.status_0459, R.raw.status_0460, R.raw.status_0461, R.raw.status_0462, R.raw.status_0463, R.raw.status_0464, R.raw.status_0465, R.raw.status_0466, R.raw.status_0467, R.raw.status_0468,
    R.raw.status_0469, R.raw.status_0470, R.raw.status_0471, R.raw.status_0472, R.raw.status_0473, R.raw.status_0474, R.raw.status_0475, R.raw.status_0476, R.raw.status_0477, R.raw.status_0478,
    R.raw.status_0479, R.raw.status_0480, R.raw.status_0481, R.raw.status_0482, R.raw.status_0483, R.raw.status_0484, R.raw.status_0485, R.raw.status_0486, R.raw.status_0487, R.raw.status_0488,
    R.raw.status_0489, R.raw.status_0490, R.raw.status_0491, R.raw.status_0492, R.raw.status_0493, R.raw.status_0494, R.raw.status_0495, R.raw.status_0496, R.raw.status_0497, R.raw.status_0498,
    R.raw.status_0499, R.raw.status_0500, R.raw.status_0501, R.raw.status_0502, R.raw.status_0503, R.raw.status_0504, R.raw.status_0505, R.raw.status_0506, R.raw.status_0507, R.raw.status_0508,
    R.raw.status_0509, R.raw.status_0510, R.raw.status_0511, R.raw.status_0512, R.raw.status_0513, R.raw.status_0514, R.raw.status_0515, R.raw.status_0516, R.raw.status_0517, R.raw.status_0518,
    R.raw.status_0519, R.raw.status_0520, R.raw.status_0521, R.raw.status_0522, R.raw.status_0523, R.raw.status_0524, R.raw.status_0525, R.raw.status_0526, R.raw.status_0527, R.raw.status_0528,
    R.raw.status_0529, R.raw.status_0530, R.raw.status_0531, R.raw.status_0532, R.raw.status_0533, R.raw.status_0534, R.raw.status_0535, R.raw.status_0536, R.raw.status_0537, R.raw.status_0538,
    R.raw.status_0539, R.raw.status_0540, R.raw.status_0541, R.raw.status_0542, R.raw.status_0543, R.raw.status_0544, R.raw.status_0545, R.raw.status_0546, R.raw.status_0547, R.raw.status_0548,
    R.raw.status_0549, R.raw.status_0550, R.raw.status_0551, R.raw.status_0552, R.raw.status_0553, R.raw.status_0554, R.raw.status_0555, R.raw.status_0556, R.raw.status_0557, R.raw.status_0558,
    R.raw.status_0559, R.raw.status_0560, R.raw.status_0561, R.raw.status_0562, R.raw.status_0563, R.raw.status_0564, R.raw.status_0565, R.raw.status_0566, R.raw.status_0567, R.raw.status_0568,
    R.raw.status_0569, R.raw.status_0570, R.raw.status_0571, R.raw.status_0572, R.raw.status_0573, R.raw.status_0574, R.raw.status_0575, R.raw.status_0576, R.raw.status_0577, R.raw.status_0578,
    R.raw.status_0579, R.raw.status_0580, R.raw.status_0581, R.raw.status_0582, R.raw.status_0583, R.raw.status_0584, R.raw.status_0585, R.raw.status_0586, R.raw.status_0587, R.raw.status_0588,
    R.raw.status_0589, R.raw.status_0590, R.raw.status_0591, R.raw.status_0592, R.raw.status_0593, R.raw.status_0594, R.raw.status_0595, R.raw.status_0596, R.raw.status_0597, R.raw.status_0598,
    R.raw.status_0599, R.raw.status_0600, R.raw.status_0601, R.raw.status_0602, R.raw.status_0603, R.raw.status_0604, R.raw.status_0605, R.raw.status_0606, R.raw.status_0607, R.raw.status_0608,
    R.raw.status_0609, R.raw.status_0610, R.raw.status_0611, R.raw.status_0612, R.raw.status_0613, R.raw.status_0614, R.raw.status_0615, R.raw.status_0616, R.raw.status_0617, R.raw.status_0618,
    R.raw.status_0619, R.raw.status_0620, R.raw.status_0621, R.raw.status_0622, R.raw.status_0623, R.raw.status_0624, R.raw.status_0625, R.raw.status_0626, R.raw.status_0627, R.raw.status_0628,
    R.raw.status_0629, R.raw.status_0630, R.raw.status_0631, R.raw.status_0632, R.raw.status_0633, R.raw.status_0634, R.raw.status_0635, R.raw.status_0636, R.raw.status_0637, R.raw.status_0638,
    R.raw.status_0639, R.raw.status_0640, R.raw.status_0641, R.raw.status_0642, R.raw.status_0643, R.raw.status_0644, R.raw.status_0645, R.raw.status_0646, R.raw.status_0647, R.raw.status_0648,
    R.raw.status_0649, R.raw.status_0650, R.raw.status_0651, R.raw.status_0652, R.raw.status_0653, R.raw.status_0654, R.raw.status_0655, R.raw.status_0656, R.raw.status_0657, R.raw.status_0658,
    R.raw.status_0659, R.raw.status_0660, R.raw.status_0661, R.raw.status_0662, R.raw.status_0663, R.raw.status_0664, R.raw.status_0665, R.raw.status_0666, R.raw.status_0667, R.raw.status_0668,
    R.raw.status_0669, R.raw.status_0670, R.raw.status_0671, R.raw.status_0672, R.raw.status_0673, R.raw.status_0674, R.raw.status_0675, R.raw.status_0676, R.raw.status_0677, R.raw.status_0678,
    R.raw.status_0679, R.raw.status_0680, R.raw.status_0681, R.raw.status_0682, R.raw.status_0683, R.raw.status_0684, R.raw.status_0685, R.raw.status_0686, R.raw.status_0687, R.raw.status_0688,
    R.raw.status_0689, R.raw.status_0690, R.raw.status_0691, R.raw.status_0692, R.raw.status_0693, R.raw.status_0694, R.raw.status_0695, R.raw.status_0696, R.raw.status_0697, R.raw.status_0698,
    R.raw.status_0699, R.raw.status_0700, R.raw.status_0701, R.raw.status_0702, R.raw.status_0703, R.raw.status_0704, R.raw.status_0705, R.raw.status_0706, R.raw.status_0707, R.raw.status_0708,
    R.raw.status_0709, R.raw.status_0710, R.raw.status_0711, R.raw.status_0712, R.raw.status_0713, R.raw.status_0714, R.raw.status_0715, R.raw.status_0716, R.raw.status_0717, R.raw.status_0718,
    R.raw.status_0719, R.raw.status_0720, R.raw.status_0721, R.raw.status_0722, R.raw.status_0723, R.raw.status_0724, R.raw.status_0725, R.raw.status_0726, R.raw.status_0727, R.raw.status_0728,
    R.raw.status_0729, R.raw.status_0730, R.raw.status_0731, R.raw.status_0732, R.raw.status_0733, R.raw.status_0734, R.raw.status_0735, R.raw.status_0736, R.raw.status_0737, R.raw.status_0738,
    R.raw.status_0739, R.raw.status_0740, R.raw.status_0741, R.raw.status_0742, R.raw.status_0743, R.raw.status_0744, R.raw.status_0745, R.raw.status_0746, R.raw.status_0747, R.raw.status_0748,
    R.raw.status_0749, R.raw.status_0750, R.raw.status_0751, R.raw.status_0752, R.raw.status_0753, R.raw.status_0754, R.raw.status_0755, R.raw.status_0756, R.raw.status_0757, R.raw.status_0758,
    R.raw.status_0759, R.raw.status_0760, R.raw.status_0761, R.raw.status_0762, R.raw.status_0763, R.raw.status_0764, R.raw.status_0765, R.raw.status_0766, R.raw.status_0767, R.raw.status_0768,
    R.raw.status_0769, R.raw.status_0770, R.raw.status_0771, R.raw.status_0772, R.raw.status_0773, R.raw.status_0774, R.raw.status_0775, R.raw.status_0776, R.raw.status_0777, R.raw.status_0778,
    R.raw.status_0779, R.raw.status_0780, R.raw.status_0781, R.raw.status_0782, R.raw.status_0783, R.raw.status_0784, R.raw.status_0785, R.raw.status_0786, R.raw.status_0787, R.raw.status_0788,
    R.raw.status_0789, R.raw.status_0790, R.raw.status_0791, R.raw.status_0792, R.raw.status_0793, R.raw.status_0794, R.raw.status_0795, R.raw.status_0796, R.raw.status_0797, R.raw.status_0798,
    R.raw.status_0799, R.raw.status_0800, R.raw.status_0801, R.raw.status_0802, R.raw.status_0803, R.raw.status_0804, R.raw.status_0805, R.raw.status_0806, R.raw.status_0807, R.raw.status_0808,
    R.raw.status_0809, R.raw.status_0810, R.raw.status_0811, R.raw.status_0812, R.raw.status_0813, R.raw.status_0814, R.raw.status_0815, R.raw.status_0816, R.raw.status_0817, R.raw.status_0818,
    R.raw.status_0819, R.raw.status_0820, R.raw.status_0821, R.raw.status_0822, R.raw.status_0823, R.raw.status_0824, R.raw.status_0825, R.raw.status_0826, R.raw.status_0827, R.raw.status_0828,
    R.raw.status_0829, R.raw.status_0830, R.raw.status_0831, R.raw.status_0832, R.raw.status_0833, R.raw.status_0834, R.raw.status_0835, R.raw.status_0836, R.raw.status_0837, R.raw.status_0838,
    R.raw.status_0839, R.raw.status_0840, R.raw.status_0841, R.raw.status_0842, R.raw.status_0843, R.raw.status_0844, R.raw.status_0845, R.raw.status_0846, R.raw.status_0847, R.raw.status_0848,
    R.raw.status_0849, R.raw.status_0850, R.raw.status_0851, R.raw.status_0852, R.raw.status_0853, R.raw.status_0854, R.raw.status_0855, R.raw.status_0856, R.raw.status_0857, R.raw.status_0858,
    R.raw.status_0859, R.raw.status_0860, R.raw.status_0861, R.raw.status_0862, R.raw.status_0863, R.raw.status_0864, R.raw.status_0865, R.raw.status_0866, R.raw.status_0867, R.raw.status_0868,
    R.raw.status_0869, R.raw.status_0870, R.raw.status_0871, R.raw.status_0872, R.raw.status_0873, R.raw.status_0874, R.raw.status_0875, R.raw.status_0876, R.raw.status_0877, R.raw.status_0878,
    R.raw.status_0879, R.raw.status_0880, R.raw.status_0881, R.raw.status_0882, R.raw.status_0883, R.raw.status_0884, R.raw.status_0885, R.raw.status_0886, R.raw.status_0887, R.raw.status_0888,
    R.raw.status_0889, R.raw.status_0890, R.raw.status_0891, R.raw.status_0892, R.raw.status_0893, R.raw.status_0894, R.raw.status_0895, R.raw.status_0896, R.raw.status_0897, R.raw.status_0898,
    R.raw.status_0899, R.raw.status_0900, R.raw.status_0901, R.raw.status_0902, R.raw.status_0903, R.raw.status_0904, R.raw.status_0905, R.raw.status_0906, R.raw.status_0907, R.raw.status_0908
  };

  /**
   * Maps a few sentinel strings carried in the orderId field to dedicated raw resources; null
   * details and any other orderId fall back to msg_2400.
   */
  public static int getErrorMessageId(DeliveryDetails details) {
    if (details == null) return R.raw.msg_2400;
    // Comparisons are exact and case-sensitive, so "Duplicate" falls through to the default.
    if ("wrong_customer".equals(details.orderId)) return R.raw.status_0910;
    if ("duplicate".equals(details.orderId)) return R.raw.status_0404;
    if ("customer_complete".equals(details.orderId)) return R.raw.status_0400;
    if ("invalid".equals(details.orderId)) return R.raw.status_0407;
    return R.raw.msg_2400;
  }

  /**
   * Checks membership in a fixed set of six ids, which covers every value getErrorMessageId can
   * return plus status_0408.
   */
  public static boolean isTerminalStatusId(int id) {
    return id == R.raw.status_0910 || id == R.raw.status_0404 || id == R.raw.status_0407 ||
      id == R.raw.msg_2400 || id == R.raw.status_0408 || id == R.raw.status_0400;
  }

  /**
   * Returns a one-element array holding the message for statusCode, or a two-element array that
   * appends status_0400 when networkUnavailable is true.
   */
  public static int[] getStatusMessageIds(int statusCode, boolean networkUnavailable) {
    // Codes outside 1..500, including 0 and negatives, use status_fallback instead of indexing, so
    // the lookup cannot go out of bounds; for example, 404 reads statusMessageIds[403].
    int messageId = statusCode >= 1 && statusCode <= 500 ? statusMessageIds[statusCode - 1] : R.raw.status_fallback;
    return networkUnavailable ? new int[] { messageId, R.raw.status_0400 } : new int[] { messageId };
  }

  /**
   * Serializes the array under key as compact JSON text, or returns "[]" when the key is missing
   * or holds a non-array value, so the form field always carries a JSON array.
   */
  public static String optJsonArrayText(String key, JSONObject source) {
    return source.optJSONArray(key) == null ? "[]" : source.optJSONArray(key).toString();
  }

  // Notes shaped like "delivery-check-photo|mode|taskId|orderId|rut|photoType[|base64 json]" add extra form fields
  public static void writeDeliveryMetadata(BufferedOutputStream output, String boundary, String note) throws IOException, JSONException {
    // Limit -1 keeps trailing empty fields, so "delivery-check-photo|m|7|o|r|p|" splits into seven
    // parts, and the empty seventh part makes the method return after the basic fields. A null
    // note becomes "", which yields one part and returns at once.
    String[] parts = (note == null ? "" : note).split("\\|", -1);
    // Notes with fewer than six fields or a different first token add nothing, so ordinary notes
    // travel only in the plain note field written by uploadPhoto.
    if (parts.length < 6 || !"delivery-check-photo".equals(parts[0])) return;

    writeFormField(output, boundary, "mode", parts[1]);
    // The third token is sent under three names, batchKey, deliveryTaskId and taskId, all with the
    // same value.
    writeFormField(output, boundary, "batchKey", parts[2]);
    writeFormField(output, boundary, "deliveryTaskId", parts[2]);
    writeFormField(output, boundary, "taskId", parts[2]);
    writeFormField(output, boundary, "orderId", parts[3]);
    writeFormField(output, boundary, "rut", parts[4]);
    writeFormField(output, boundary, "photoType", parts[5]);

    // The optional seventh token holds Base64 text of a UTF-8 JSON object with further trip
    // details.
    if (parts.length < 7 || parts[6].length() == 0) return;
    // Android Base64.decode throws IllegalArgumentException on malformed input, and the JSONObject
    // constructor throws JSONException on bad JSON. Both escape this method and fail the current
    // photo upload attempt.
    JSONObject details = new JSONObject(new String(Base64.decode(parts[6], Base64.DEFAULT), "UTF-8"));
    // Missing keys become empty strings, so every listed field is sent even when the JSON omits
    // it.
    writeFormField(output, boundary, "capturedAt", details.optString("capturedAt", ""));
    writeFormField(output, boundary, "deviceId", details.optString("deviceId", ""));
    writeFormField(output, boundary, "operator", details.optString("operator", ""));
    writeFormField(output, boundary, "assistantName", details.optString("assistantName", ""));
    writeFormField(output, boundary, "crewId", details.optString("crewId", ""));
    writeFormField(output, boundary, "deliveryTripId", details.optString("deliveryTripId", ""));
    // Numeric fields default to 0 when absent or not numeric, so a missing trip number is sent as
    // "0".
    writeFormField(output, boundary, "deliveryTripNumber", String.valueOf(details.optInt("deliveryTripNumber", 0)));
    writeFormField(output, boundary, "company", details.optString("company", ""));
    writeFormField(output, boundary, "address", details.optString("address", ""));
    writeFormField(output, boundary, "comuna", details.optString("comuna", ""));
    writeFormField(output, boundary, "totalBox", String.valueOf(details.optInt("totalBox", 0)));
    writeFormField(output, boundary, "scannedBoxes", optJsonArrayText("scannedBoxes", details));
    writeFormField(output, boundary, "scannedBoxKeys", optJsonArrayText("scannedBoxKeys", details));
    writeFormField(output, boundary, "batches", optJsonArrayText("batches", details));
    // Unlike the other counters, the batch number defaults to 1 rather than 0.
    writeFormField(output, boundary, "deliveryBatchNumber", String.valueOf(details.optInt("deliveryBatchNumber", 1)));
    writeFormField(output, boundary, "deliveryBatches", optJsonArrayText("deliveryBatches", details));
  }

  /**
   * Writes one multipart part: the boundary line, a Content-Disposition header with the escaped
   * name, a blank line, the raw value and a closing CRLF. Only the name is escaped; the value is
   * written as given, and null is sent as an empty string.
   */
  public static void writeFormField(BufferedOutputStream output, String boundary, String name, String value) throws IOException {
    writeUtf8(output, "--" + boundary + "\r\n");
    writeUtf8(output, "Content-Disposition: form-data; name=\"" + escapeFormValue(name) + "\"\r\n\r\n");
    writeUtf8(output, value == null ? "" : value);
    writeUtf8(output, "\r\n");
  }

  /**
   * Writes the file part under the fixed field name "image", then copies the file bytes unchanged
   * into the request body.
   */
  public static void writeFilePart(BufferedOutputStream output, String boundary, String fileName, String mimeType, File file) throws IOException {
    writeUtf8(output, "--" + boundary + "\r\n");
    writeUtf8(output, "Content-Disposition: form-data; name=\"" + escapeFormValue("image") + "\"; filename=\"" + escapeFormValue(fileName) + "\"\r\n");
    // Normalizes the declared type, so " IMAGE/PNG " becomes "image/png"; null, blank or a
    // non-image type such as "application/pdf" is sent as image/jpeg.
    String actualMimeType = (mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US));
    writeUtf8(output, "Content-Type: " + (actualMimeType.startsWith("image/") ? actualMimeType : "image/jpeg") + "\r\n\r\n");
    // The input stream is closed in the finally block even if a write to the connection fails
    // partway through the copy.
    FileInputStream input = new FileInputStream(file);
    try {
      byte[] buffer = new byte[ImageStreamBufferBytes];
      int read;
      // read returns -1 only at end of file, so the loop copies every byte; a zero-length read
      // writes nothing and the loop goes on.
      while ((read = input.read(buffer)) >= 0) {
        output.write(buffer, 0, read);
      }
    } finally {
      input.close();
    }
    // This CRLF ends the file part; uploadPhoto writes the closing boundary after it.
    writeUtf8(output, "\r\n");
  }

  /**
   * Encodes text as UTF-8, treating null as empty; every header, field and boundary in the
   * multipart body goes through here.
   */
  public static void writeUtf8(BufferedOutputStream output, String value) throws IOException {
    output.write((value == null ? "" : value).getBytes("UTF-8"));
  }

  /**
   * Stops names and file names from breaking the quoted header: backslashes are doubled, double
   * quotes become single quotes, and CR and LF are removed, so a"b followed by a newline turns
   * into a'b.
   */
  public static String escapeFormValue(String value) {
    return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "'").replace("\r", "").replace("\n", "");
  }

  // Blank, loopback, old LAN and tunnel addresses fall back to the default server
  public static String normalizeServerUrl(String value) {
    String url = value == null ? "" : value.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    // Comparisons are exact after trimming, so the same host with another port or a path suffix is
    // kept as given.
    if (
      url.length() == 0 ||
      url.equals("http://192.168.1.87:8787") ||
      url.equals("http://127.0.0.1:8787") ||
      url.equals("http://localhost:8787") ||
      (url.endsWith(".trycloudflare.com") && !url.equals(AutoServerUrl))
    ) {
      return AutoServerUrl;
    }
    // Any other value is returned trimmed and without trailing slashes but otherwise unchanged;
    // nothing checks that it is a well-formed URL.
    return url;
  }

  /**
   * Adds the trimmed, slash-stripped value unless it is blank or already present, keeping
   * insertion order, which is the order the servers are tried in.
   */
  public static void addServerUrl(String value, ArrayList<String> urls) {
    String url = value == null ? "" : value.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    if (url.length() > 0 && !urls.contains(url)) urls.add(url);
  }

  /**
   * Works like addServerUrl but also drops any URL containing the tunnel host suffix, so only
   * direct addresses are kept.
   */
  public static void addDirectServerUrl(String value, ArrayList<String> urls) {
    String url = value == null ? "" : value.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    if (url.length() == 0 || url.contains(".trycloudflare.com")) return;
    if (!urls.contains(url)) urls.add(url);
  }

  /**
   * Runs the value through normalizeServerUrl first, so a blank or retired entry becomes
   * AutoServerUrl and is then de-duplicated against it.
   */
  public static void addNormalizedServerUrl(String value, ArrayList<String> urls) {
    String url = normalizeServerUrl(value);
    if (url.length() > 0 && !urls.contains(url)) urls.add(url);
  }

  /**
   * JSON POST that reads the whole response and throws on any non-2xx status. The IOException
   * message is the server's "error" field when present, otherwise "HTTP " plus the code.
   */
  public static JSONObject postJsonChecked(String url, String uploadPassword, JSONObject body) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(12000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    // uploadPassword must not be null here, because length() is called on it directly.
    if (uploadPassword.length() > 0) connection.setRequestProperty("X-Norveza-Upload-Password", uploadPassword);
    connection.setDoOutput(true);
    byte[] bytes = body.toString().getBytes("UTF-8");
    // Fixed-length mode sends a Content-Length equal to the UTF-8 byte count, not the character
    // count.
    connection.setFixedLengthStreamingMode(bytes.length);
    OutputStream output = new BufferedOutputStream(connection.getOutputStream());
    try {
      output.write(bytes);
    } finally {
      output.close();
    }
    int responseCode = connection.getResponseCode();
    // For non-2xx codes the body comes from getErrorStream, which can return null; in that case
    // response stays empty.
    InputStream inputStream = responseCode >= 200 && responseCode < 300
      ? connection.getInputStream()
      : connection.getErrorStream();
    String response = "";
    if (inputStream != null) {
      BufferedInputStream buffered = new BufferedInputStream(inputStream);
      ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      try {
        while ((read = buffered.read(buffer)) >= 0) {
          responseBytes.write(buffer, 0, read);
        }
      } finally {
        buffered.close();
      }
      // The body is decoded as UTF-8 only after all bytes are collected, so multi-byte characters
      // split across reads stay intact.
      response = responseBytes.toString("UTF-8");
    }
    // Disconnect runs once the body has been fully read and before parsing.
    connection.disconnect();
    // An empty body parses as an empty object. A non-JSON body makes the constructor throw
    // JSONException before the status check, even on an error status.
    JSONObject result = response.length() == 0 ? new JSONObject() : new JSONObject(response);
    if (responseCode < 200 || responseCode >= 300) throw new IOException(result.optString("error", "HTTP " + responseCode));
    return result;
  }

  /**
   * JSON POST that, unlike postJsonChecked, sends no Accept header, accepts a null password and
   * always disconnects in its finally block.
   */
  public static JSONObject postJson(String url, String uploadPassword, JSONObject body) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(12000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    if (uploadPassword != null && uploadPassword.length() > 0) connection.setRequestProperty("X-Norveza-Upload-Password", uploadPassword);
    byte[] bytes = body.toString().getBytes("UTF-8");
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      OutputStream output = connection.getOutputStream();
      try {
        output.write(bytes);
      } finally {
        output.close();
      }
      int responseCode = connection.getResponseCode();
      InputStream inputStream = responseCode >= 200 && responseCode < 300
        ? connection.getInputStream()
        : connection.getErrorStream();
      String response = "";
      if (inputStream != null) {
        StringBuilder builder = new StringBuilder();
        // Reads line by line and joins the lines without separators; for JSON this is harmless,
        // because newlines between tokens carry no meaning.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
          String line;
          while ((line = reader.readLine()) != null) builder.append(line);
        } finally {
          reader.close();
        }
        response = builder.toString();
      }
      // The error message carries the raw body after the code, as in "HTTP 401 {...}", and the
      // auth checks in postJsonWithRetry scan that text.
      if (responseCode < 200 || responseCode >= 300) throw new IOException("HTTP " + responseCode + " " + response);
      // A 2xx response with an empty body makes new JSONObject("") throw JSONException.
      return new JSONObject(response);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Calls postJson up to four times, sleeping per retryDelaysMs between tries, and returns the
   * first parsed response.
   */
  public static JSONObject postJsonWithRetry(String url, String uploadPassword, JSONObject body) throws Exception {
    Exception lastError = null;
    for (int attempt = 0; attempt <= retryDelaysMs.length; attempt++) {
      try {
        return postJson(url, uploadPassword, body);
      } catch (Exception error) {
        lastError = error;
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        // Messages that look like auth failures are rethrown at once, because retrying with the
        // same password would get the same answer.
        if (message.contains("password") || message.contains("401") || message.contains("403") || message.contains("unauthorized")) {
          throw error;
        }
        // No sleep follows the last attempt; the loop exits and lastError is thrown.
        if (attempt == retryDelaysMs.length) break;
        try {
          Thread.sleep(retryDelaysMs[attempt]);
        } catch (InterruptedException interruption) {
          // Restores the interrupt flag before wrapping the interruption in an IOException, so
          // code further up the stack can still see it.
          Thread.currentThread().interrupt();
          throw new IOException("Network retry interrupted", interruption);
        }
      }
    }
    // Every exit from the loop by break has set lastError, so the final IOException only guards a
    // loop that never ran.
    if (lastError != null) throw lastError;
    throw new IOException("Network request failed");
  }

  /**
   * Posts body to /api/daily-delivery-images on each candidate server in turn and returns the
   * first response whose "ok" flag is true.
   */
  public static JSONObject postDailyDeliveryImage(Context context, JSONObject body) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE);
    String storedPassword = preferences.getString("uploadPassword", "");
    // A blank, missing or legacy-marker password is replaced by DefaultUploadPassword; any other
    // value is trimmed.
    String uploadPassword = storedPassword == null || storedPassword.trim().length() == 0 || "LEGACY_PASSWORD_PLACEHOLDER".equals(storedPassword.trim()) ? DefaultUploadPassword : storedPassword.trim();
    String storedServerUrl = preferences.getString("serverUrl", "");
    ArrayList<String> serverUrls = new ArrayList<String>();
    // The stored server comes first and is not normalized here, unlike in uploadPendingPhotosWith;
    // addServerUrl skips blanks and duplicates, so an empty preference simply drops out.
    addServerUrl(storedServerUrl, serverUrls);
    addServerUrl(AutoServerUrl, serverUrls);
    addServerUrl(FallbackServerUrl, serverUrls);
    // The old LAN address that normalizeServerUrl rewrites elsewhere is still tried here as a
    // direct candidate, just before StatusServerUrl.
    addServerUrl("http://192.168.1.87:8787", serverUrls);
    addServerUrl(StatusServerUrl, serverUrls);
    Exception lastError = null;
    for (String serverUrl : serverUrls) {
      try {
        JSONObject result = postJsonWithRetry(serverUrl + "/api/daily-delivery-images", uploadPassword, body);
        // A 2xx reply without ok=true becomes an IOException, so the next server is tried.
        if (!result.optBoolean("ok", false)) throw new IOException(result.optString("error", "Delivery sync failed"));
        // Remembers the server that accepted the request so that later calls try it first.
        preferences.edit().putString("serverUrl", serverUrl).apply();
        return result;
      } catch (Exception error) {
        lastError = error;
        // Auth failures stop the fallback, because every server receives the same password.
        if (isAuthFailure(lastError)) throw lastError;
      }
    }
    if (lastError != null) throw lastError;
    throw new IOException("No reachable delivery sync server");
  }

  /**
   * Runs a two-way sync of sticker locations and events with one server. Each page sends the
   * pending local changes, imports whatever the server returns and marks the sent items as synced.
   */
  public static void syncStickerLocations(StickerLocationDb database, SharedPreferences preferences, String serverUrl, String uploadPassword, String deviceId) throws Exception {
    // One-element list naming the only sync target; it is passed to the import, mark and clear
    // calls on the database.
    ArrayList<String> conflictTargets = new ArrayList<String>();
    conflictTargets.add("server");
    String endpoint = serverUrl + "/api/sticker-locations";
    // Stored per target, this cursor is 0 until a sync has completed once.
    long lastSyncAt = preferences.getLong("stickerLastSyncAt.server", 0);
    long nextLastSyncAt = lastSyncAt;
    // Pages of up to 500 records/events, at most 12 rounds
    for (int page = 0; page < 12; page++) {
      // Pending records and events are queried again on every page, after the previous page's
      // items have been marked synced.
      JSONArray records = database.pendingLocationsJson(deviceId, "server");
      JSONArray events = database.exportEvents(deviceId, "server");
      JSONObject body = new JSONObject();
      body.put("schemaVersion", 2);
      body.put("deviceId", deviceId);
      // lastSyncAt advances during the run, so each later page sends the newest serverTime
      // received so far.
      body.put("lastSyncAt", lastSyncAt);
      body.put("includeTaken", false);
      body.put("syncTarget", "server");
      body.put("knownTargets", new JSONArray().put("server"));
      body.put("records", records);
      body.put("events", events);
      Exception lastError = null;
      JSONObject response = null;
      // Up to four tries per page with stickerRetryDelaysMs pauses; unlike postJsonWithRetry, this
      // loop retries auth errors as well.
      for (int attempt = 0; attempt <= stickerRetryDelaysMs.length; attempt++) {
        try {
          response = postJsonChecked(endpoint, uploadPassword, body);
          break;
        } catch (Exception error) {
          lastError = error;
          if (attempt == stickerRetryDelaysMs.length) break;
          try {
            Thread.sleep(stickerRetryDelaysMs[attempt]);
          } catch (InterruptedException interruption) {
            Thread.currentThread().interrupt();
            throw new IOException("Network retry interrupted", interruption);
          }
        }
      }
      // A thrown error aborts the whole sync before the preferences are written, so data from
      // pages already imported in this run stays in the database while the saved cursor is
      // unchanged.
      if (response == null) throw lastError != null ? lastError : new IOException("Network request failed");
      if (!response.optBoolean("ok", false)) throw new IOException(response.optString("error", "Sticker sync failed"));
      // Imports run before markLocationsSynced and markEventsSynced, so an exception during import
      // leaves this page's sent items unmarked.
      database.importLocations(response.optJSONArray("records"), "server", conflictTargets);
      database.importEvents(response.optJSONArray("events"), "server");
      database.markLocationsSynced(records, "server", conflictTargets);
      database.markEventsSynced(events, "server");
      // Uses the server clock when the reply provides it and the device clock otherwise; Math.max
      // keeps the cursor from moving backwards when a reply carries an older time.
      long responseTime = response.optLong("serverTime", System.currentTimeMillis());
      nextLastSyncAt = Math.max(nextLastSyncAt, responseTime);
      lastSyncAt = Math.max(lastSyncAt, responseTime);
      // The loop ends once both lists come back shorter than 500; otherwise another round runs, up
      // to the limit of 12 rounds.
      if (records.length() < 500 && events.length() < 500) break;
    }
    // Reached only after every page has succeeded, because any failure throws out of the loop
    // first.
    database.clearDirtyWhenAcked(conflictTargets);
    // Writes the same cursor under both the per-target key and the plain key.
    preferences.edit()
      .putLong("stickerLastSyncAt.server", nextLastSyncAt)
      .putLong("stickerLastSyncAt", nextLastSyncAt)
      .apply();
  }

  /**
   * Drains the photo queue under dbLock, using a database opened from the application context and
   * closed in finally even if the upload throws.
   */
  public static PageState uploadPendingPhotos(Context context) {
    synchronized (dbLock) {
      Context appContext = context.getApplicationContext();
      DeliveryDatabase database = new DeliveryDatabase(appContext, 1);
      try {
        return uploadPendingPhotosWith(appContext, database);
      } finally {
        database.close();
      }
    }
  }

  public static PageState uploadPendingPhotosWith(Context context, DeliveryDatabase database) {
    // Selects rows that are not permanently failed and whose next_attempt_at is now or earlier; a
    // row with next_attempt_at 0 is due at once unless it is flagged permanent.
    ArrayList<PendingUpload> uploads = database.queryPendingUploads(
      "permanent_failure = 0 AND next_attempt_at <= ?",
      new String[]{String.valueOf(System.currentTimeMillis())}
    );
    // The result starts from the count of due rows; current counts successes, and total is
    // incremented on each failure.
    PageState result = new PageState(uploads.size());
    if (uploads.isEmpty()) return result;

    // With no active connection the run stops before touching any row and returns complete=true
    // with a "Network unavailable" error. If the ConnectivityManager is null, the check is
    // skipped.
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      NetworkInfo active = connectivity.getActiveNetworkInfo();
      if (active == null || !active.isConnected()) {
        result.complete = true;
        result.lastError = "Network unavailable";
        return result;
      }
    }

    SharedPreferences preferences = context.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE);
    // The stored server is normalized, so blank or retired entries start from AutoServerUrl.
    String serverUrl = normalizeServerUrl(preferences.getString("serverUrl", ""));
    String storedPassword = preferences.getString("uploadPassword", "");
    String uploadPassword = storedPassword == null || storedPassword.trim().length() == 0 || "LEGACY_PASSWORD_PLACEHOLDER".equals(storedPassword.trim()) ? DefaultUploadPassword : storedPassword.trim();
    for (PendingUpload upload : uploads) {
      if (upload == null) continue;
      try {
        // uploadPhotoToAnyServer returns the server that accepted the photo, and that server is
        // reused as the first choice for the next upload in this run.
        serverUrl = uploadPhotoToAnyServer(serverUrl, uploadPassword, upload);
        // Success removes the queue row and then the local file; a file that is already gone is
        // simply skipped.
        database.getWritableDatabase().delete("pending_uploads", "id = ?", new String[]{String.valueOf(upload.id)});
        File image = new File(upload.filePath);
        if (image.exists()) image.delete();
        MainActivity.onPhotoUploaded(context, upload.date, upload.note);
        result.pages.add(upload);
        result.current++;
      } catch (Exception error) {
        // Falls back to the exception's toString when it has no message, so the stored error text
        // is never null.
        String message = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
        String normalized = message == null ? "" : message.toLowerCase(Locale.ROOT);
        // Auth failures and the local file checks in uploadPhoto are recognized by their message
        // text and never retried. For example, "http 404: not found" matches the client-error
        // pattern and is dropped, while "http 500" or "http 429: slow down" stays retryable.
        boolean permanentServerError =
          isAuthFailureMessage(normalized) ||
          normalized.contains("image file not found") ||
          normalized.contains("empty image") ||
          normalized.contains("larger than 8mb") ||
          normalized.contains("invalid image");
        // Client errors (HTTP 400-449) are not retried, except 408 and 429
        boolean retryableServerError = !permanentServerError && (
          normalized.contains("http 408") ||
          normalized.contains("http 429") ||
          !normalized.matches(".*http 4(0[0-9]|1[0-9]|2[0-9]|3[0-9]|4[0-9])(:.*)?"));
        // A retryable error is still made permanent once the loaded attemptCount reaches 29, one
        // below maxPhotoAttempts.
        boolean permanent = !retryableServerError || upload.attemptCount >= maxPhotoAttempts - 1;

        int attempts = 0;
        // attempt_count is read again from the table rather than taken from the loaded object; if
        // the row is missing, the count is 0.
        SQLiteDatabase readable = database.getReadableDatabase();
        Cursor cursor = readable.query("pending_uploads", new String[]{"attempt_count"}, "id = ?", new String[]{String.valueOf(upload.id)}, null, null, null);
        try {
          if (cursor.moveToFirst()) attempts = Math.max(0, cursor.getInt(0));
        } finally {
          cursor.close();
        }
        // For example, a stored count of 4 gives nextAttempt 5, while a stored 29 gives 30, which
        // equals maxPhotoAttempts and forces a final attempt.
        int nextAttempt = Math.min(maxPhotoAttempts, attempts + 1);
        boolean finalAttempt = permanent || nextAttempt >= maxPhotoAttempts;
        long now = System.currentTimeMillis();
        long nextAttemptAt;
        if (finalAttempt) {
          // next_attempt_at 0 together with permanent_failure 1 keeps the row out of the pending
          // query from then on.
          nextAttemptAt = 0;
        } else {
          // Exponential backoff from 2 s, capped at 15 minutes
          long delay = 2000;
          // The delay doubles once per earlier attempt: nextAttempt 1 waits 2 s, 3 waits 8 s and 9
          // waits 512 s, while 10 would be 1024 s and is capped at 900 s.
          for (int step = 1; step < nextAttempt; step++) delay = Math.min(900000, delay * 2);
          nextAttemptAt = now + delay;
        }
        ContentValues values = new ContentValues();
        values.put("error", message == null ? "Upload failed" : message);
        values.put("attempt_count", nextAttempt);
        values.put("next_attempt_at", nextAttemptAt);
        values.put("permanent_failure", finalAttempt ? 1 : 0);
        values.put("updated_at", now);
        // The row and the file stay in place for a later run, with the error text, the new count
        // and the next due time stored.
        database.getWritableDatabase().update("pending_uploads", values, "id = ?", new String[]{String.valueOf(upload.id)});
        result.total++;
        result.lastError = message;
        // complete is set whenever at least one failure in this run was not permanent.
        if (!permanent) result.complete = true;
      }
    }

    // Persists the working server only when at least one photo was uploaded in this run.
    if (serverUrl != null && serverUrl.length() > 0 && result.current > 0) {
      preferences.edit().putString("serverUrl", serverUrl).apply();
    }
    return result;
  }

  /**
   * Tries every candidate server for one photo and returns the URL that accepted it; the caller
   * passes that URL back in, so the winner leads the next list.
   */
  public static String uploadPhotoToAnyServer(String selectedServerUrl, String uploadPassword, PendingUpload upload) throws Exception {
    ArrayList<String> serverUrls = new ArrayList<String>();
    // Normalized entries are de-duplicated, so a blank selectedServerUrl collapses into
    // AutoServerUrl and the list holds three or four distinct servers.
    addNormalizedServerUrl(selectedServerUrl, serverUrls);
    addNormalizedServerUrl(AutoServerUrl, serverUrls);
    addNormalizedServerUrl(FallbackServerUrl, serverUrls);
    addNormalizedServerUrl(StatusServerUrl, serverUrls);

    Exception lastError = null;
    for (String serverUrl : serverUrls) {
      try {
        // Up to four tries per server with photoRetryDelaysMs pauses; the fourth failure rethrows
        // to the outer catch, which moves on to the next server, so one file can be sent as many
        // as 16 times.
        for (int attempt = 0; ; attempt++) {
          try {
            uploadPhoto(serverUrl, uploadPassword, upload);
            return serverUrl;
          } catch (Exception error) {
            // Local file errors are not auth failures, so they are also retried on every server
            // before they reach the caller.
            if (isAuthFailureMessage(error.getMessage()) || attempt == photoRetryDelaysMs.length) throw error;
            try {
              Thread.sleep(photoRetryDelaysMs[attempt]);
            } catch (InterruptedException interruption) {
              Thread.currentThread().interrupt();
              throw new IOException("Photo sync interrupted", interruption);
            }
          }
        }
      } catch (Exception error) {
        lastError = error;
        // Auth failures stop at the first server, because every server would receive the same
        // password.
        if (isAuthFailureMessage(error.getMessage())) throw error;
      }
    }
    if (lastError != null) throw lastError;
    throw new IOException("No reachable delivery photo server");
  }

  /**
   * Sends one queued photo as a multipart POST and returns normally only on a 2xx reply whose JSON
   * has ok=true.
   */
  public static void uploadPhoto(String serverUrl, String uploadPassword, PendingUpload upload) throws IOException, JSONException {
    File image = new File(upload.filePath);
    // These checks run before any connection is opened, and their messages match the
    // permanent-error tests in uploadPendingPhotosWith.
    if (!image.isFile()) throw new IOException("Image file not found");
    if (image.length() <= 0) throw new IOException("Empty image");
    if (image.length() > MaxImageBytes) throw new IOException("Image is larger than 8MB");

    // The boundary embeds the current time in milliseconds; nothing checks it against the file
    // bytes.
    String boundary = "----FormBoundaryDelivery" + System.currentTimeMillis();
    HttpURLConnection connection = (HttpURLConnection) new URL(MiscUtils.concatStrings(serverUrl, "/api/daily-delivery-images")).openConnection();
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    // When it is not blank, the password is sent both as this header and as a form field later in
    // the body.
    if (uploadPassword.length() > 0) connection.setRequestProperty("X-Norveza-Upload-Password", uploadPassword);
    // Chunked mode streams the body in 256 KiB chunks, so the total length need not be known in
    // advance and the image is never held whole in memory.
    connection.setChunkedStreamingMode(ImageStreamBufferBytes);
    BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream(), ImageStreamBufferBytes);
    try {
      writeFormField(output, boundary, "action", "upload");
      writeFormField(output, boundary, "date", upload.date);
      writeFormField(output, boundary, "driverName", upload.driverName);
      writeFormField(output, boundary, "fileName", upload.fileName);
      writeFormField(output, boundary, "mimeType", upload.mimeType);
      writeFormField(output, boundary, "note", upload.note);
      writeFormField(output, boundary, "clientEventId", "android-photo-" + upload.id);
      // The metadata fields come after the basic fields and before the file part.
      writeDeliveryMetadata(output, boundary, upload.note);
      if (uploadPassword.length() > 0) writeFormField(output, boundary, "uploadPassword", uploadPassword);
      writeFilePart(output, boundary, upload.fileName, upload.mimeType, image);
      // The closing boundary with its trailing "--" ends the form, and closing the stream in
      // finally flushes the buffer.
      writeUtf8(output, "--" + boundary + "--\r\n");
    } finally {
      output.close();
    }

    int responseCode = connection.getResponseCode();
    boolean success = responseCode >= 200 && responseCode < 300;
    // For error statuses getErrorStream can return null, which leaves response empty.
    InputStream inputStream = success ? connection.getInputStream() : connection.getErrorStream();
    String response = "";
    if (inputStream != null) {
      BufferedInputStream buffered = new BufferedInputStream(inputStream);
      ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = buffered.read(buffer)) >= 0) responseBytes.write(buffer, 0, read);
      } finally {
        buffered.close();
      }
      response = responseBytes.toString("UTF-8");
    }
    connection.disconnect();
    if (success) {
      JSONObject root = response.length() == 0 ? new JSONObject() : new JSONObject(response);
      // A 2xx reply without ok=true still fails, using the server's error text or "Upload failed".
      if (!root.optBoolean("ok", false)) throw new IOException(root.optString("error", "Upload failed"));
      JSONObject conflict = root.optJSONObject("syncConflict");
      // If no activity is alive, the syncConflict object is ignored; otherwise a LocationTask is
      // posted to the activity's main handler, so it runs on that handler's thread.
      MainActivity activity = MainActivity.activityRef == null ? null : MainActivity.activityRef.get();
      if (conflict != null && activity != null) {
        activity.mainHandler.post(new LocationTask(activity, conflict, 1));
      }
      return;
    }
    try {
      // Replaces a JSON error body with its "error" field; a non-JSON body is kept as it is,
      // because the parse exception is swallowed.
      response = new JSONObject(response).optString("error", response);
    } catch (Exception ignored) {
    }
    // The message has the form "HTTP 404: text", or just "HTTP 404" when there is no body, which
    // after lowercasing is what the client-error pattern in uploadPendingPhotosWith matches.
    throw new IOException("HTTP " + responseCode + (response.length() != 0 ? ": " + response : ""));
  }

  /**
   * A plain substring test on the lowercased message, so any text containing "401", "403",
   * "password" or "unauthorized" counts, including a longer number that holds those digits.
   */
  public static boolean isAuthFailure(Exception error) {
    String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
    return message.contains("password") || message.contains("401") || message.contains("403") || message.contains("unauthorized");
  }

  /**
   * Runs the same test as isAuthFailure on a raw string, lowercased with Locale.ROOT; null counts
   * as no auth failure.
   */
  public static boolean isAuthFailureMessage(String value) {
    String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
    return normalized.contains("password") || normalized.contains("401") || normalized.contains("403") || normalized.contains("unauthorized");
  }
}
