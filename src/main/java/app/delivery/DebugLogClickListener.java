/*
 * Handles the taps on a screen's debug and sync controls; the integer passed at construction picks
 * what a tap does. Mode 0 asks the activity to sync shelf positions and posts a notice. Mode 1
 * reads up to 100 of the newest rows of the local sticker operation log table and shows them as
 * styled rows in a scrolling dialog. Any other mode parses a JSON array stored in preferences and
 * shows its 12 newest scan debug entries as plain dialog text. All text, sizes and backgrounds
 * come from helper methods on the activity.
 */
package app.delivery;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DebugLogClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Picks the branch in onClick: 0 for sync, 1 for the operation log dialog, any other value for
     * the scan debug log dialog.
     */
    public final int mode;

    public DebugLogClickListener(MainActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;

        if (mode == 0) {
            // The true argument is passed straight to the activity's sync method, and the
            // confirmation is posted right after the request is made.
            activity.syncShelfPositions(true);
            activity.postMessage(activity.pickLocalizedText("\u5df2\u8bf7\u6c42\u540c\u6b65\u8d27\u4f4d", "Sincronizaci\u00f3n de ubicaciones solicitada"));
            return;
        }
        if (mode == 1) {
            SQLiteOpenHelper helper = this.activity.database;
            ArrayList<RecordDetail> records = new ArrayList<>();
            // The limit clamps a requested count into 1..1000. Here min(1000, 100) is 100 and
            // max(1, 100) is 100, so the query gets "100". Rows come newest first by event time,
            // and id breaks ties so equal timestamps keep a stable order.
            Cursor cursor = helper.getReadableDatabase().query("sticker_operation_logs", null, null, null, null, null, "event_at DESC, id DESC", String.valueOf(Math.max(1, Math.min(1000, 100))));
            try {
                // Each row becomes one RecordDetail. Only action, tax number, shelf position,
                // detail and event time are stored, in the fields code, customer, route, driver
                // and timestamp.
                while (cursor.moveToNext()) {
                    RecordDetail recordDetail = new RecordDetail();
                    cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    recordDetail.code = cursor.getString(cursor.getColumnIndexOrThrow("action"));
                    recordDetail.customer = cursor.getString(cursor.getColumnIndexOrThrow("tax_no"));
                    recordDetail.route = cursor.getString(cursor.getColumnIndexOrThrow("shelf_position"));
                    recordDetail.driver = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                    recordDetail.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("event_at"));
                    cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
                    records.add(recordDetail);
                }
            } finally {
                // Closing in finally frees the cursor even when a getColumnIndexOrThrow call fails
                // because a column is missing.
                cursor.close();
            }
            // Vertical container for the note line and the log rows. It is wrapped in a ScrollView
            // below so that 100 rows can scroll.
            LinearLayout linearLayout = new LinearLayout(this.activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(this.activity.dpToPx(8), this.activity.dpToPx(4), this.activity.dpToPx(8), this.activity.dpToPx(4));
            TextView textView = new TextView(this.activity);
            textView.setText(this.activity.pickLocalizedText("\u4fdd\u7559\u6700\u8fd1 100 \u6761\u64cd\u4f5c\uff0c\u65e5\u5fd7\u4e0d\u53c2\u4e0e\u540c\u6b65\u3002", "Ultimas 100 operaciones; no se sincronizan."));
            textView.setTextColor(-10785918);
            textView.setTextSize(12.0f);
            textView.setPadding(this.activity.dpToPx(8), this.activity.dpToPx(4), this.activity.dpToPx(8), this.activity.dpToPx(8));
            linearLayout.addView(textView, this.activity.matchWidthParams());
            // An empty table shows a single centred placeholder instead of rows.
            if (records.isEmpty()) {
                TextView emptyText = new TextView(this.activity);
                emptyText.setText(this.activity.pickLocalizedText("\u6682\u65e0\u64cd\u4f5c\u65e5\u5fd7", "Sin registros de operaciones"));
                emptyText.setTextColor(-10785918);
                emptyText.setGravity(Gravity.CENTER);
                emptyText.setPadding(this.activity.dpToPx(12), this.activity.dpToPx(24), this.activity.dpToPx(12), this.activity.dpToPx(24));
                linearLayout.addView(emptyText, this.activity.matchWidthParams());
            } else {
                for (RecordDetail recordDetail : records) {
                    TextView row = new TextView(this.activity);
                    StringBuilder stringBuilder = new StringBuilder();
                    long timestamp = recordDetail.timestamp;
                    // A missing or non-positive timestamp shows "--". Otherwise the time is
                    // formatted with Locale.US, so the digits are ASCII, for example "03-14
                    // 09:05:07".
                    stringBuilder.append(timestamp <= 0L ? "--" : new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp)));
                    stringBuilder.append("  ");
                    // Known action codes are swapped for localized labels. An unknown non-null
                    // code is shown as stored, and null becomes an empty string so append never
                    // writes "null".
                    String action = recordDetail.code;
                    if ("UP".equals(action)) {
                        action = this.activity.pickLocalizedText("\u4e0a\u67b6", "Guardar");
                    } else if ("DOWN".equals(action)) {
                        action = this.activity.pickLocalizedText("\u4e0b\u67b6/\u5df2\u62ff", "Retirar");
                    } else if ("UNDO".equals(action)) {
                        action = this.activity.pickLocalizedText("\u64a4\u9500", "Deshacer");
                    } else if ("SCAN".equals(action)) {
                        action = this.activity.pickLocalizedText("\u626b\u63cf", "Escaneo");
                    } else if ("LOOKUP".equals(action)) {
                        action = this.activity.pickLocalizedText("\u67e5\u627e", "Buscar");
                    } else if ("DUPLICATE".equals(action)) {
                        action = this.activity.pickLocalizedText("\u91cd\u590d\u62e6\u622a", "Duplicado");
                    } else if ("SYNC_START".equals(action)) {
                        action = this.activity.pickLocalizedText("\u5f00\u59cb\u540c\u6b65", "Inicio de sincronizaci\u00f3n");
                    } else if ("SYNC_OK".equals(action)) {
                        action = this.activity.pickLocalizedText("\u540c\u6b65\u6210\u529f", "Sincronizaci\u00f3n correcta");
                    } else if ("SYNC_FAIL".equals(action)) {
                        action = this.activity.pickLocalizedText("\u540c\u6b65\u5931\u8d25", "Error de sincronizaci\u00f3n");
                    } else if (action == null) {
                        action = "";
                    }
                    stringBuilder.append(action);
                    // The tax number goes on a second line and the shelf position on the same line
                    // after it. Each is added only when it is non-empty.
                    if (recordDetail.customer != null && recordDetail.customer.length() > 0) {
                        stringBuilder.append("\n");
                        stringBuilder.append(this.activity.pickLocalizedText("\u7a0e\u53f7", "RUT"));
                        stringBuilder.append(": ");
                        stringBuilder.append(recordDetail.customer);
                    }
                    if (recordDetail.route != null && recordDetail.route.length() > 0) {
                        stringBuilder.append("  ");
                        stringBuilder.append(this.activity.pickLocalizedText("\u8d27\u4f4d", "Ubicacion"));
                        stringBuilder.append(": ");
                        stringBuilder.append(recordDetail.route);
                    }
                    // Line breaks inside the detail text become spaces, so each detail takes one
                    // line of the row.
                    if (recordDetail.driver != null && recordDetail.driver.length() > 0) {
                        stringBuilder.append("\n");
                        stringBuilder.append(recordDetail.driver.replace('\n', ' ').replace('\r', ' '));
                    }
                    row.setText(stringBuilder.toString());
                    row.setTextColor(-16048333);
                    row.setTextSize(14.0f);
                    row.setPadding(this.activity.dpToPx(10), this.activity.dpToPx(8), this.activity.dpToPx(10), this.activity.dpToPx(8));
                    // Each row gets a rounded background from the activity's helper and a 6dp
                    // bottom margin that separates it from the next row.
                    row.setBackground(this.activity.createRoundedBackground(-460036, -3549206, 8));
                    ViewGroup.MarginLayoutParams params = this.activity.matchWidthParams();
                    params.setMargins(0, 0, 0, this.activity.dpToPx(6));
                    linearLayout.addView(row, params);
                }
            }
            ScrollView scrollView = new ScrollView(this.activity);
            scrollView.addView(linearLayout);
            // The close button has no listener, so pressing it only dismisses the dialog.
            new AlertDialog.Builder(this.activity).setTitle(this.activity.pickLocalizedText("\u8d27\u4f4d\u64cd\u4f5c\u65e5\u5fd7", "Registro de operaciones")).setView(scrollView).setPositiveButton(this.activity.pickLocalizedText("\u5173\u95ed", "Cerrar"), null).show();
            return;
        }
        // Scan debug branch. It builds one text block that becomes the dialog message.
        StringBuilder logText = new StringBuilder();
        try {
            // The stored value is expected to be a JSON array of objects. A missing key parses as
            // "[]", and any parse error is caught below and leaves the text empty.
            JSONArray logs = new JSONArray(this.activity.prefs.getString("stickerScanDebugLogs", "[]"));
            // Lower bound for the newest 12 entries. With 30 entries oldest is 18, so indices 29
            // down to 18 are shown. With 5 entries it is 0, so all five are shown.
            int oldest = Math.max(0, logs.length() - 12);
            for (int index = logs.length() - 1; index >= oldest; index--) {
                // Elements that are not JSON objects are skipped silently. Missing fields fall
                // back to 0, an empty string or false.
                JSONObject jsonObject = logs.optJSONObject(index);
                if (jsonObject != null) {
                    logText.append(this.activity.formatTime(jsonObject.optLong("time", 0L)));
                    logText.append("  ");
                    logText.append(jsonObject.optLong("durationMs", 0L));
                    logText.append("ms  ");
                    logText.append(jsonObject.optString("taxNo", ""));
                    logText.append("  ");
                    // The hit flag picks between the localized local-hit label and the localized
                    // local-miss label.
                    String hitLabel = jsonObject.optBoolean("localHit", false) ? this.activity.pickLocalizedText("\u672c\u673a\u547d\u4e2d", "Local") : this.activity.pickLocalizedText("\u672c\u673a\u672a\u547d\u4e2d", "No local");
                    logText.append(hitLabel);
                    logText.append("\nOCR: ");
                    // Line breaks in the raw OCR text are flattened to spaces, so each entry keeps
                    // a fixed shape, and entries are separated by a blank line.
                    logText.append(jsonObject.optString("rawText", "").replace('\n', ' ').replace('\r', ' '));
                    logText.append("\n\n");
                }
            }
        }
        catch (Exception exception) {
            // unreadable stored logs fall back to the empty message
        }
        // This covers no stored logs, no object entries and a failed parse alike.
        if (logText.length() == 0) {
            logText.append(this.activity.pickLocalizedText("\u6682\u65e0\u626b\u63cf\u65e5\u5fd7", "Sin registros de escaneo"));
        }
        new AlertDialog.Builder(this.activity).setTitle(this.activity.pickLocalizedText("\u626b\u63cf\u8c03\u8bd5\u65e5\u5fd7", "Registros de escaneo")).setMessage(logText.toString()).setPositiveButton(this.activity.pickLocalizedText("\u5173\u95ed", "Cerrar"), null).show();
    }
}
