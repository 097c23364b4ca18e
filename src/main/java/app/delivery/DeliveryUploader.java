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

public abstract class DeliveryUploader {
  final static String AutoServerUrl = "http://upload-server.example:8787";
  final static String FallbackServerUrl = "http://192.168.1.35:8787";
  final static String StatusServerUrl = "https://photo-upload.example";
  final static String DefaultUploadPassword = "UPLOAD_PASSWORD_PLACEHOLDER";
  public final static long[] retryDelaysMs = new long[] {750, 1500, 3000};
  public final static Object dbLock = new Object();
  public final static long[] photoRetryDelaysMs = new long[] {750, 1500, 3000};
  public final static long[] stickerRetryDelaysMs = new long[] {750, 1500, 3000};
  final static int maxPhotoAttempts = 30;
  final static int MaxImageBytes = 8 * 1024 * 1024;
  final static int ImageStreamBufferBytes = 256 * 1024;
  public final static int[] statusMessageIds = new int[] {
    R.string.status_0409, R.string.status_0410, R.string.status_0411, R.string.status_0412, R.string.status_0413, R.string.status_0414, R.string.status_0415, R.string.status_0416, R.string.status_0417, R.string.status_0418,
    R.string.status_0419, R.string.status_0420, R.string.status_0421, R.string.status_0422, R.string.status_0423, R.string.status_0424, R.string.status_0425, R.string.status_0426, R.string.status_0427, R.string.status_0428,
    R.string.status_0429, R.string.status_0430, R.string.status_0431, R.string.status_0432, R.string.status_0433, R.string.status_0434, R.string.status_0435, R.string.status_0436, R.string.status_0437, R.string.status_0438,
    R.string.status_0439, R.string.status_0440, R.string.status_0441, R.string.status_0442, R.string.status_0443, R.string.status_0444, R.string.status_0445, R.string.status_0446, R.string.status_0447, R.string.status_0448,
    R.string.status_0449, R.string.status_0450, R.string.status_0451, R.string.status_0452, R.string.status_0453, R.string.status_0454, R.string.status_0455, R.string.status_0456, R.string.status_0457, R.string.status_0458,
    R.string.status_0459, R.string.status_0460, R.string.status_0461, R.string.status_0462, R.string.status_0463, R.string.status_0464, R.string.status_0465, R.string.status_0466, R.string.status_0467, R.string.status_0468,
    R.string.status_0469, R.string.status_0470, R.string.status_0471, R.string.status_0472, R.string.status_0473, R.string.status_0474, R.string.status_0475, R.string.status_0476, R.string.status_0477, R.string.status_0478,
    R.string.status_0479, R.string.status_0480, R.string.status_0481, R.string.status_0482, R.string.status_0483, R.string.status_0484, R.string.status_0485, R.string.status_0486, R.string.status_0487, R.string.status_0488,
    R.string.status_0489, R.string.status_0490, R.string.status_0491, R.string.status_0492, R.string.status_0493, R.string.status_0494, R.string.status_0495, R.string.status_0496, R.string.status_0497, R.string.status_0498,
    R.string.status_0499, R.string.status_0500, R.string.status_0501, R.string.status_0502, R.string.status_0503, R.string.status_0504, R.string.status_0505, R.string.status_0506, R.string.status_0507, R.string.status_0508,
    R.string.status_0509, R.string.status_0510, R.string.status_0511, R.string.status_0512, R.string.status_0513, R.string.status_0514, R.string.status_0515, R.string.status_0516, R.string.status_0517, R.string.status_0518,
    R.string.status_0519, R.string.status_0520, R.string.status_0521, R.string.status_0522, R.string.status_0523, R.string.status_0524, R.string.status_0525, R.string.status_0526, R.string.status_0527, R.string.status_0528,
    R.string.status_0529, R.string.status_0530, R.string.status_0531, R.string.status_0532, R.string.status_0533, R.string.status_0534, R.string.status_0535, R.string.status_0536, R.string.status_0537, R.string.status_0538,
    R.string.status_0539, R.string.status_0540, R.string.status_0541, R.string.status_0542, R.string.status_0543, R.string.status_0544, R.string.status_0545, R.string.status_0546, R.string.status_0547, R.string.status_0548,
    R.string.status_0549, R.string.status_0550, R.string.status_0551, R.string.status_0552, R.string.status_0553, R.string.status_0554, R.string.status_0555, R.string.status_0556, R.string.status_0557, R.string.status_0558,
    R.string.status_0559, R.string.status_0560, R.string.status_0561, R.string.status_0562, R.string.status_0563, R.string.status_0564, R.string.status_0565, R.string.status_0566, R.string.status_0567, R.string.status_0568,
    R.string.status_0569, R.string.status_0570, R.string.status_0571, R.string.status_0572, R.string.status_0573, R.string.status_0574, R.string.status_0575, R.string.status_0576, R.string.status_0577, R.string.status_0578,
    R.string.status_0579, R.string.status_0580, R.string.status_0581, R.string.status_0582, R.string.status_0583, R.string.status_0584, R.string.status_0585, R.string.status_0586, R.string.status_0587, R.string.status_0588,
    R.string.status_0589, R.string.status_0590, R.string.status_0591, R.string.status_0592, R.string.status_0593, R.string.status_0594, R.string.status_0595, R.string.status_0596, R.string.status_0597, R.string.status_0598,
    R.string.status_0599, R.string.status_0600, R.string.status_0601, R.string.status_0602, R.string.status_0603, R.string.status_0604, R.string.status_0605, R.string.status_0606, R.string.status_0607, R.string.status_0608,
    R.string.status_0609, R.string.status_0610, R.string.status_0611, R.string.status_0612, R.string.status_0613, R.string.status_0614, R.string.status_0615, R.string.status_0616, R.string.status_0617, R.string.status_0618,
    R.string.status_0619, R.string.status_0620, R.string.status_0621, R.string.status_0622, R.string.status_0623, R.string.status_0624, R.string.status_0625, R.string.status_0626, R.string.status_0627, R.string.status_0628,
    R.string.status_0629, R.string.status_0630, R.string.status_0631, R.string.status_0632, R.string.status_0633, R.string.status_0634, R.string.status_0635, R.string.status_0636, R.string.status_0637, R.string.status_0638,
    R.string.status_0639, R.string.status_0640, R.string.status_0641, R.string.status_0642, R.string.status_0643, R.string.status_0644, R.string.status_0645, R.string.status_0646, R.string.status_0647, R.string.status_0648,
    R.string.status_0649, R.string.status_0650, R.string.status_0651, R.string.status_0652, R.string.status_0653, R.string.status_0654, R.string.status_0655, R.string.status_0656, R.string.status_0657, R.string.status_0658,
    R.string.status_0659, R.string.status_0660, R.string.status_0661, R.string.status_0662, R.string.status_0663, R.string.status_0664, R.string.status_0665, R.string.status_0666, R.string.status_0667, R.string.status_0668,
    R.string.status_0669, R.string.status_0670, R.string.status_0671, R.string.status_0672, R.string.status_0673, R.string.status_0674, R.string.status_0675, R.string.status_0676, R.string.status_0677, R.string.status_0678,
    R.string.status_0679, R.string.status_0680, R.string.status_0681, R.string.status_0682, R.string.status_0683, R.string.status_0684, R.string.status_0685, R.string.status_0686, R.string.status_0687, R.string.status_0688,
    R.string.status_0689, R.string.status_0690, R.string.status_0691, R.string.status_0692, R.string.status_0693, R.string.status_0694, R.string.status_0695, R.string.status_0696, R.string.status_0697, R.string.status_0698,
    R.string.status_0699, R.string.status_0700, R.string.status_0701, R.string.status_0702, R.string.status_0703, R.string.status_0704, R.string.status_0705, R.string.status_0706, R.string.status_0707, R.string.status_0708,
    R.string.status_0709, R.string.status_0710, R.string.status_0711, R.string.status_0712, R.string.status_0713, R.string.status_0714, R.string.status_0715, R.string.status_0716, R.string.status_0717, R.string.status_0718,
    R.string.status_0719, R.string.status_0720, R.string.status_0721, R.string.status_0722, R.string.status_0723, R.string.status_0724, R.string.status_0725, R.string.status_0726, R.string.status_0727, R.string.status_0728,
    R.string.status_0729, R.string.status_0730, R.string.status_0731, R.string.status_0732, R.string.status_0733, R.string.status_0734, R.string.status_0735, R.string.status_0736, R.string.status_0737, R.string.status_0738,
    R.string.status_0739, R.string.status_0740, R.string.status_0741, R.string.status_0742, R.string.status_0743, R.string.status_0744, R.string.status_0745, R.string.status_0746, R.string.status_0747, R.string.status_0748,
    R.string.status_0749, R.string.status_0750, R.string.status_0751, R.string.status_0752, R.string.status_0753, R.string.status_0754, R.string.status_0755, R.string.status_0756, R.string.status_0757, R.string.status_0758,
    R.string.status_0759, R.string.status_0760, R.string.status_0761, R.string.status_0762, R.string.status_0763, R.string.status_0764, R.string.status_0765, R.string.status_0766, R.string.status_0767, R.string.status_0768,
    R.string.status_0769, R.string.status_0770, R.string.status_0771, R.string.status_0772, R.string.status_0773, R.string.status_0774, R.string.status_0775, R.string.status_0776, R.string.status_0777, R.string.status_0778,
    R.string.status_0779, R.string.status_0780, R.string.status_0781, R.string.status_0782, R.string.status_0783, R.string.status_0784, R.string.status_0785, R.string.status_0786, R.string.status_0787, R.string.status_0788,
    R.string.status_0789, R.string.status_0790, R.string.status_0791, R.string.status_0792, R.string.status_0793, R.string.status_0794, R.string.status_0795, R.string.status_0796, R.string.status_0797, R.string.status_0798,
    R.string.status_0799, R.string.status_0800, R.string.status_0801, R.string.status_0802, R.string.status_0803, R.string.status_0804, R.string.status_0805, R.string.status_0806, R.string.status_0807, R.string.status_0808,
    R.string.status_0809, R.string.status_0810, R.string.status_0811, R.string.status_0812, R.string.status_0813, R.string.status_0814, R.string.status_0815, R.string.status_0816, R.string.status_0817, R.string.status_0818,
    R.string.status_0819, R.string.status_0820, R.string.status_0821, R.string.status_0822, R.string.status_0823, R.string.status_0824, R.string.status_0825, R.string.status_0826, R.string.status_0827, R.string.status_0828,
    R.string.status_0829, R.string.status_0830, R.string.status_0831, R.string.status_0832, R.string.status_0833, R.string.status_0834, R.string.status_0835, R.string.status_0836, R.string.status_0837, R.string.status_0838,
    R.string.status_0839, R.string.status_0840, R.string.status_0841, R.string.status_0842, R.string.status_0843, R.string.status_0844, R.string.status_0845, R.string.status_0846, R.string.status_0847, R.string.status_0848,
    R.string.status_0849, R.string.status_0850, R.string.status_0851, R.string.status_0852, R.string.status_0853, R.string.status_0854, R.string.status_0855, R.string.status_0856, R.string.status_0857, R.string.status_0858,
    R.string.status_0859, R.string.status_0860, R.string.status_0861, R.string.status_0862, R.string.status_0863, R.string.status_0864, R.string.status_0865, R.string.status_0866, R.string.status_0867, R.string.status_0868,
    R.string.status_0869, R.string.status_0870, R.string.status_0871, R.string.status_0872, R.string.status_0873, R.string.status_0874, R.string.status_0875, R.string.status_0876, R.string.status_0877, R.string.status_0878,
    R.string.status_0879, R.string.status_0880, R.string.status_0881, R.string.status_0882, R.string.status_0883, R.string.status_0884, R.string.status_0885, R.string.status_0886, R.string.status_0887, R.string.status_0888,
    R.string.status_0889, R.string.status_0890, R.string.status_0891, R.string.status_0892, R.string.status_0893, R.string.status_0894, R.string.status_0895, R.string.status_0896, R.string.status_0897, R.string.status_0898,
    R.string.status_0899, R.string.status_0900, R.string.status_0901, R.string.status_0902, R.string.status_0903, R.string.status_0904, R.string.status_0905, R.string.status_0906, R.string.status_0907, R.string.status_0908
  };

  public static int getErrorMessageId(DeliveryDetails details) {
    if (details == null) return R.string.msg_2400;
    if ("wrong_customer".equals(details.orderId)) return R.string.status_0910;
    if ("duplicate".equals(details.orderId)) return R.string.status_0404;
    if ("customer_complete".equals(details.orderId)) return R.string.status_0400;
    if ("invalid".equals(details.orderId)) return R.string.status_0407;
    return R.string.msg_2400;
  }

  public static boolean isTerminalStatusId(int id) {
    return id == R.string.status_0910 || id == R.string.status_0404 || id == R.string.status_0407 ||
      id == R.string.msg_2400 || id == R.string.status_0408 || id == R.string.status_0400;
  }

  public static int[] getStatusMessageIds(int statusCode, boolean networkUnavailable) {
    int messageId = statusCode >= 1 && statusCode <= 500 ? statusMessageIds[statusCode - 1] : R.string.status_fallback;
    return networkUnavailable ? new int[] { messageId, R.string.status_0400 } : new int[] { messageId };
  }

  public static String optJsonArrayText(String key, JSONObject source) {
    return source.optJSONArray(key) == null ? "[]" : source.optJSONArray(key).toString();
  }

  // Notes shaped like "delivery-check-photo|mode|taskId|orderId|rut|photoType[|base64 json]" add extra form fields
  public static void writeDeliveryMetadata(BufferedOutputStream output, String boundary, String note) throws IOException, JSONException {
    String[] parts = (note == null ? "" : note).split("\\|", -1);
    if (parts.length < 6 || !"delivery-check-photo".equals(parts[0])) return;

    writeFormField(output, boundary, "mode", parts[1]);
    writeFormField(output, boundary, "batchKey", parts[2]);
    writeFormField(output, boundary, "deliveryTaskId", parts[2]);
    writeFormField(output, boundary, "taskId", parts[2]);
    writeFormField(output, boundary, "orderId", parts[3]);
    writeFormField(output, boundary, "rut", parts[4]);
    writeFormField(output, boundary, "photoType", parts[5]);

    if (parts.length < 7 || parts[6].length() == 0) return;
    JSONObject details = new JSONObject(new String(Base64.decode(parts[6], Base64.DEFAULT), "UTF-8"));
    writeFormField(output, boundary, "capturedAt", details.optString("capturedAt", ""));
    writeFormField(output, boundary, "deviceId", details.optString("deviceId", ""));
    writeFormField(output, boundary, "operator", details.optString("operator", ""));
    writeFormField(output, boundary, "assistantName", details.optString("assistantName", ""));
    writeFormField(output, boundary, "crewId", details.optString("crewId", ""));
    writeFormField(output, boundary, "deliveryTripId", details.optString("deliveryTripId", ""));
    writeFormField(output, boundary, "deliveryTripNumber", String.valueOf(details.optInt("deliveryTripNumber", 0)));
    writeFormField(output, boundary, "company", details.optString("company", ""));
    writeFormField(output, boundary, "address", details.optString("address", ""));
    writeFormField(output, boundary, "comuna", details.optString("comuna", ""));
    writeFormField(output, boundary, "totalBox", String.valueOf(details.optInt("totalBox", 0)));
    writeFormField(output, boundary, "scannedBoxes", optJsonArrayText("scannedBoxes", details));
    writeFormField(output, boundary, "scannedBoxKeys", optJsonArrayText("scannedBoxKeys", details));
    writeFormField(output, boundary, "batches", optJsonArrayText("batches", details));
    writeFormField(output, boundary, "deliveryBatchNumber", String.valueOf(details.optInt("deliveryBatchNumber", 1)));
    writeFormField(output, boundary, "deliveryBatches", optJsonArrayText("deliveryBatches", details));
  }

  public static void writeFormField(BufferedOutputStream output, String boundary, String name, String value) throws IOException {
    writeUtf8(output, "--" + boundary + "\r\n");
    writeUtf8(output, "Content-Disposition: form-data; name=\"" + escapeFormValue(name) + "\"\r\n\r\n");
    writeUtf8(output, value == null ? "" : value);
    writeUtf8(output, "\r\n");
  }

  public static void writeFilePart(BufferedOutputStream output, String boundary, String fileName, String mimeType, File file) throws IOException {
    writeUtf8(output, "--" + boundary + "\r\n");
    writeUtf8(output, "Content-Disposition: form-data; name=\"" + escapeFormValue("image") + "\"; filename=\"" + escapeFormValue(fileName) + "\"\r\n");
    String actualMimeType = (mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US));
    writeUtf8(output, "Content-Type: " + (actualMimeType.startsWith("image/") ? actualMimeType : "image/jpeg") + "\r\n\r\n");
    FileInputStream input = new FileInputStream(file);
    try {
      byte[] buffer = new byte[ImageStreamBufferBytes];
      int read;
      while ((read = input.read(buffer)) >= 0) {
        output.write(buffer, 0, read);
      }
    } finally {
      input.close();
    }
    writeUtf8(output, "\r\n");
  }

  public static void writeUtf8(BufferedOutputStream output, String value) throws IOException {
    output.write((value == null ? "" : value).getBytes("UTF-8"));
  }

  public static String escapeFormValue(String value) {
    return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "'").replace("\r", "").replace("\n", "");
  }

  // Blank, loopback, old LAN and tunnel addresses fall back to the default server
  public static String normalizeServerUrl(String value) {
    String url = value == null ? "" : value.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    if (
      url.length() == 0 ||
      url.equals("http://192.168.1.87:8787") ||
      url.equals("http://127.0.0.1:8787") ||
      url.equals("http://localhost:8787") ||
      (url.endsWith(".trycloudflare.com") && !url.equals(AutoServerUrl))
    ) {
      return AutoServerUrl;
    }
    return url;
  }

  public static void addServerUrl(String value, ArrayList<String> urls) {
    String url = value == null ? "" : value.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    if (url.length() > 0 && !urls.contains(url)) urls.add(url);
  }

  public static void addDirectServerUrl(String value, ArrayList<String> urls) {
    String url = value == null ? "" : value.trim();
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    if (url.length() == 0 || url.contains(".trycloudflare.com")) return;
    if (!urls.contains(url)) urls.add(url);
  }

  public static void addNormalizedServerUrl(String value, ArrayList<String> urls) {
    String url = normalizeServerUrl(value);
    if (url.length() > 0 && !urls.contains(url)) urls.add(url);
  }

  public static JSONObject postJsonChecked(String url, String uploadPassword, JSONObject body) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(12000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    connection.setRequestProperty("Accept", "application/json");
    if (uploadPassword.length() > 0) connection.setRequestProperty("X-Norveza-Upload-Password", uploadPassword);
    connection.setDoOutput(true);
    byte[] bytes = body.toString().getBytes("UTF-8");
    connection.setFixedLengthStreamingMode(bytes.length);
    OutputStream output = new BufferedOutputStream(connection.getOutputStream());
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
      BufferedInputStream buffered = new BufferedInputStream(inputStream);
      ByteArrayOutputStream output2 = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      try {
        while ((read = buffered.read(buffer)) >= 0) {
          output2.write(buffer, 0, read);
        }
      } finally {
        buffered.close();
      }
      response = output2.toString("UTF-8");
    }
    connection.disconnect();
    JSONObject result = response.length() == 0 ? new JSONObject() : new JSONObject(response);
    if (responseCode < 200 || responseCode >= 300) throw new IOException(result.optString("error", "HTTP " + responseCode));
    return result;
  }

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
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
          String line;
          while ((line = reader.readLine()) != null) builder.append(line);
        } finally {
          reader.close();
        }
        response = builder.toString();
      }
      if (responseCode < 200 || responseCode >= 300) throw new IOException("HTTP " + responseCode + " " + response);
      return new JSONObject(response);
    } finally {
      connection.disconnect();
    }
  }

  public static JSONObject postJsonWithRetry(String url, String uploadPassword, JSONObject body) throws Exception {
    Exception lastError = null;
    for (int attempt = 0; attempt <= retryDelaysMs.length; attempt++) {
      try {
        return postJson(url, uploadPassword, body);
      } catch (Exception error) {
        lastError = error;
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
        if (message.contains("password") || message.contains("401") || message.contains("403") || message.contains("unauthorized")) {
          throw error;
        }
        if (attempt == retryDelaysMs.length) break;
        try {
          Thread.sleep(retryDelaysMs[attempt]);
        } catch (InterruptedException interruption) {
          Thread.currentThread().interrupt();
          throw new IOException("Network retry interrupted", interruption);
        }
      }
    }
    if (lastError != null) throw lastError;
    throw new IOException("Network request failed");
  }

  public static JSONObject postDailyDeliveryImage(Context context, JSONObject body) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE);
    String storedPassword = preferences.getString("uploadPassword", "");
    String uploadPassword = storedPassword == null || storedPassword.trim().length() == 0 || "LEGACY_PASSWORD_PLACEHOLDER".equals(storedPassword.trim()) ? DefaultUploadPassword : storedPassword.trim();
    String storedServerUrl = preferences.getString("serverUrl", "");
    ArrayList<String> serverUrls = new ArrayList<String>();
    addServerUrl(storedServerUrl, serverUrls);
    addServerUrl(AutoServerUrl, serverUrls);
    addServerUrl(FallbackServerUrl, serverUrls);
    addServerUrl("http://192.168.1.87:8787", serverUrls);
    addServerUrl(StatusServerUrl, serverUrls);
    Exception lastError = null;
    for (String serverUrl : serverUrls) {
      try {
        JSONObject result = postJsonWithRetry(serverUrl + "/api/daily-delivery-images", uploadPassword, body);
        if (!result.optBoolean("ok", false)) throw new IOException(result.optString("error", "Delivery sync failed"));
        preferences.edit().putString("serverUrl", serverUrl).apply();
        return result;
      } catch (Exception error) {
        lastError = error;
        if (isAuthFailure(lastError)) throw lastError;
      }
    }
    if (lastError != null) throw lastError;
    throw new IOException("No reachable delivery sync server");
  }

  public static void syncStickerLocations(StickerLocationDb database, SharedPreferences preferences, String serverUrl, String uploadPassword, String deviceId) throws Exception {
    ArrayList<String> conflictTargets = new ArrayList<String>();
    conflictTargets.add("server");
    String endpoint = serverUrl + "/api/sticker-locations";
    long lastSyncAt = preferences.getLong("stickerLastSyncAt.server", 0);
    long nextLastSyncAt = lastSyncAt;
    // Pages of up to 500 records/events, at most 12 rounds
    for (int page = 0; page < 12; page++) {
      JSONArray records = database.pendingLocationsJson(deviceId, "server");
      JSONArray events = database.exportEvents(deviceId, "server");
      JSONObject body = new JSONObject();
      body.put("schemaVersion", 2);
      body.put("deviceId", deviceId);
      body.put("lastSyncAt", lastSyncAt);
      body.put("includeTaken", false);
      body.put("syncTarget", "server");
      body.put("knownTargets", new JSONArray().put("server"));
      body.put("records", records);
      body.put("events", events);
      Exception lastError = null;
      JSONObject response = null;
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
      if (response == null) throw lastError != null ? lastError : new IOException("Network request failed");
      if (!response.optBoolean("ok", false)) throw new IOException(response.optString("error", "Sticker sync failed"));
      database.importLocations(response.optJSONArray("records"), "server", conflictTargets);
      database.importEvents(response.optJSONArray("events"), "server");
      database.markLocationsSynced(records, "server", conflictTargets);
      database.markEventsSynced(events, "server");
      long responseTime = response.optLong("serverTime", System.currentTimeMillis());
      nextLastSyncAt = Math.max(nextLastSyncAt, responseTime);
      lastSyncAt = Math.max(lastSyncAt, responseTime);
      if (records.length() < 500 && events.length() < 500) break;
    }
    database.clearDirtyWhenAcked(conflictTargets);
    preferences.edit()
      .putLong("stickerLastSyncAt.server", nextLastSyncAt)
      .putLong("stickerLastSyncAt", nextLastSyncAt)
      .apply();
  }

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
    ArrayList<PendingUpload> uploads = database.queryPendingUploads(
      "permanent_failure = 0 AND next_attempt_at <= ?",
      new String[]{String.valueOf(System.currentTimeMillis())}
    );
    PageState result = new PageState(uploads.size());
    if (uploads.isEmpty()) return result;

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
    String serverUrl = normalizeServerUrl(preferences.getString("serverUrl", ""));
    String storedPassword = preferences.getString("uploadPassword", "");
    String uploadPassword = storedPassword == null || storedPassword.trim().length() == 0 || "LEGACY_PASSWORD_PLACEHOLDER".equals(storedPassword.trim()) ? DefaultUploadPassword : storedPassword.trim();
    for (PendingUpload upload : uploads) {
      if (upload == null) continue;
      try {
        serverUrl = uploadPhotoToAnyServer(serverUrl, uploadPassword, upload);
        database.getWritableDatabase().delete("pending_uploads", "id = ?", new String[]{String.valueOf(upload.id)});
        File image = new File(upload.filePath);
        if (image.exists()) image.delete();
        MainActivity.onPhotoUploaded(context, upload.date, upload.note);
        result.pages.add(upload);
        result.current++;
      } catch (Exception error) {
        String message = error.getMessage() == null ? String.valueOf(error) : error.getMessage();
        String normalized = message == null ? "" : message.toLowerCase(Locale.ROOT);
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
        boolean permanent = !retryableServerError || upload.attemptCount >= maxPhotoAttempts - 1;

        int attempts = 0;
        SQLiteDatabase readable = database.getReadableDatabase();
        Cursor cursor = readable.query("pending_uploads", new String[]{"attempt_count"}, "id = ?", new String[]{String.valueOf(upload.id)}, null, null, null);
        try {
          if (cursor.moveToFirst()) attempts = Math.max(0, cursor.getInt(0));
        } finally {
          cursor.close();
        }
        int nextAttempt = Math.min(maxPhotoAttempts, attempts + 1);
        boolean finalAttempt = permanent || nextAttempt >= maxPhotoAttempts;
        long now = System.currentTimeMillis();
        long nextAttemptAt;
        if (finalAttempt) {
          nextAttemptAt = 0;
        } else {
          // Exponential backoff from 2 s, capped at 15 minutes
          long delay = 2000;
          for (int step = 1; step < nextAttempt; step++) delay = Math.min(900000, delay * 2);
          nextAttemptAt = now + delay;
        }
        ContentValues values = new ContentValues();
        values.put("error", message == null ? "Upload failed" : message);
        values.put("attempt_count", nextAttempt);
        values.put("next_attempt_at", nextAttemptAt);
        values.put("permanent_failure", finalAttempt ? 1 : 0);
        values.put("updated_at", now);
        database.getWritableDatabase().update("pending_uploads", values, "id = ?", new String[]{String.valueOf(upload.id)});
        result.total++;
        result.lastError = message;
        if (!permanent) result.complete = true;
      }
    }

    if (serverUrl != null && serverUrl.length() > 0 && result.current > 0) {
      preferences.edit().putString("serverUrl", serverUrl).apply();
    }
    return result;
  }

  public static String uploadPhotoToAnyServer(String selectedServerUrl, String uploadPassword, PendingUpload upload) throws Exception {
    ArrayList<String> serverUrls = new ArrayList<String>();
    addNormalizedServerUrl(AutoServerUrl, serverUrls);
    addNormalizedServerUrl(FallbackServerUrl, serverUrls);
    addNormalizedServerUrl(selectedServerUrl, serverUrls);
    addNormalizedServerUrl(StatusServerUrl, serverUrls);

    Exception lastError = null;
    for (String serverUrl : serverUrls) {
      try {
        for (int attempt = 0; ; attempt++) {
          try {
            uploadPhoto(serverUrl, uploadPassword, upload);
            return serverUrl;
          } catch (Exception error) {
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
        if (isAuthFailureMessage(error.getMessage())) throw error;
      }
    }
    if (lastError != null) throw lastError;
    throw new IOException("No reachable delivery photo server");
  }

  public static void uploadPhoto(String serverUrl, String uploadPassword, PendingUpload upload) throws IOException, JSONException {
    File image = new File(upload.filePath);
    if (!image.isFile()) throw new IOException("Image file not found");
    if (image.length() <= 0) throw new IOException("Empty image");
    if (image.length() > MaxImageBytes) throw new IOException("Image is larger than 8MB");

    String boundary = "----FormBoundaryDelivery" + System.currentTimeMillis();
    HttpURLConnection connection = (HttpURLConnection) new URL(MiscUtils.concatStrings(serverUrl, "/api/daily-delivery-images")).openConnection();
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(20000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    if (uploadPassword.length() > 0) connection.setRequestProperty("X-Norveza-Upload-Password", uploadPassword);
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
      writeDeliveryMetadata(output, boundary, upload.note);
      if (uploadPassword.length() > 0) writeFormField(output, boundary, "uploadPassword", uploadPassword);
      writeFilePart(output, boundary, upload.fileName, upload.mimeType, image);
      writeUtf8(output, "--" + boundary + "--\r\n");
    } finally {
      output.close();
    }

    int responseCode = connection.getResponseCode();
    boolean success = responseCode >= 200 && responseCode < 300;
    InputStream inputStream = success ? connection.getInputStream() : connection.getErrorStream();
    String placeholder = "";
    if (inputStream != null) {
      BufferedInputStream buffered = new BufferedInputStream(inputStream);
      ByteArrayOutputStream output2 = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = buffered.read(buffer)) >= 0) output2.write(buffer, 0, read);
      } finally {
        buffered.close();
      }
      placeholder = output2.toString("UTF-8");
    }
    connection.disconnect();
    if (success) {
      JSONObject root = placeholder.length() == 0 ? new JSONObject() : new JSONObject(placeholder);
      if (!root.optBoolean("ok", false)) throw new IOException(root.optString("error", "Upload failed"));
      JSONObject conflict = root.optJSONObject("syncConflict");
      MainActivity activity = MainActivity.activityRef == null ? null : MainActivity.activityRef.get();
      if (conflict != null && activity != null) {
        activity.mainHandler.post(new LocationTask(activity, conflict, 1));
      }
      return;
    }
    try {
      placeholder = new JSONObject(placeholder).optString("error", placeholder);
    } catch (Exception ignored) {
    }
    throw new IOException("HTTP " + responseCode + (placeholder.length() != 0 ? ": " + placeholder : ""));
  }

  public static boolean isAuthFailure(Exception error) {
    String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase();
    return message.contains("password") || message.contains("401") || message.contains("403") || message.contains("unauthorized");
  }

  public static boolean isAuthFailureMessage(String value) {
    String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
    return normalized.contains("password") || normalized.contains("401") || normalized.contains("403") || normalized.contains("unauthorized");
  }
}
