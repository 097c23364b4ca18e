/*
 * Keeps two SQLite stores behind one helper, picked by mode: a retry queue of delivery check
 * events keyed by task, and a queue of pending file uploads. saveCheckEvent upserts an event that
 * is due at once, queryReadyCheckEvents returns the events now due, markCheckEventFailed pushes
 * one back with a growing delay, and deleteCheckEvent removes it once its event id matches. The
 * check-event methods are synchronized on the helper instance. Each query closes its cursor in a
 * finally block.
 */
package app.delivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DeliveryDatabase extends SQLiteOpenHelper {
    private static final int CHECK_EVENTS_DB = 0;
    private static final int QUEUE_DB = 1;
    /**
     * Set once in the constructor; it picks which schema onCreate and onUpgrade build.
     */
    public final int mode;

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Mode 0 builds the check-event table plus an index on (next_attempt_at, created_at),
        // which matches the ready query's filter and ordering; the default branch builds the
        // upload table.
        switch (mode) {
            case CHECK_EVENTS_DB:
                database.execSQL("CREATE TABLE IF NOT EXISTS delivery_check_events (task_key TEXT PRIMARY KEY,event_id TEXT NOT NULL,payload TEXT NOT NULL,attempt_count INTEGER NOT NULL DEFAULT 0,next_attempt_at INTEGER NOT NULL DEFAULT 0,last_error TEXT NOT NULL DEFAULT '',created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)");
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_delivery_check_events_ready ON delivery_check_events(next_attempt_at, created_at)");
                return;
            default:
                database.execSQL("CREATE TABLE IF NOT EXISTS pending_uploads (id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT NOT NULL,driver_name TEXT NOT NULL,file_name TEXT NOT NULL,mime_type TEXT NOT NULL,file_path TEXT NOT NULL,note TEXT NOT NULL DEFAULT '',error TEXT,attempt_count INTEGER NOT NULL DEFAULT 0,next_attempt_at INTEGER NOT NULL DEFAULT 0,permanent_failure INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)");
                return;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (mode) {
            case CHECK_EVENTS_DB:
                // Rerunning the IF NOT EXISTS statements leaves existing tables alone and only
                // creates what is missing.
                onCreate(database);
                return;
            default:
                // Each ALTER adds a column belonging to a later schema version. A failure, such as
                // the column already being present, is caught so the remaining steps still run.
                // Example: upgrading from 2 runs all four ALTERs, from 3 only the last three.
                if (oldVersion < 3) {
                    try {
                        database.execSQL("ALTER TABLE pending_uploads ADD COLUMN note TEXT NOT NULL DEFAULT ''");
                    } catch (Exception ignored) {
                    }
                }
                if (oldVersion < 4) {
                    try {
                        database.execSQL("ALTER TABLE pending_uploads ADD COLUMN attempt_count INTEGER NOT NULL DEFAULT 0");
                    } catch (Exception ignored) {
                    }
                    try {
                        database.execSQL("ALTER TABLE pending_uploads ADD COLUMN next_attempt_at INTEGER NOT NULL DEFAULT 0");
                    } catch (Exception ignored) {
                    }
                    try {
                        database.execSQL("ALTER TABLE pending_uploads ADD COLUMN permanent_failure INTEGER NOT NULL DEFAULT 0");
                    } catch (Exception ignored) {
                    }
                }
                // Creates the table if it was missing entirely; otherwise IF NOT EXISTS makes this
                // a no-op.
                onCreate(database);
                return;
        }
    }

    // Mode 1 opens the upload queue database; any other mode opens the check events database.
    public DeliveryDatabase(Context context, int mode) {
        // The queue helper keeps the passed context, while the check-event helper holds the
        // application context. The queue file is at schema version 4 and the check-event file at
        // 1, and the oldVersion checks in onUpgrade rely on those numbers.
        super(mode == QUEUE_DB ? context : context.getApplicationContext(),
                mode == QUEUE_DB ? "delivery_upload_queue.db" : "delivery_check_events.db",
                null, mode == QUEUE_DB ? 4 : 1);
        this.mode = mode;
    }

    public static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank; the methods below use this
        // to reject keys before running any SQL.
        return value == null || value.trim().length() == 0;
    }

    /**
     * Maps the cursor's current row without moving it. Every named column must be in the
     * projection, or getColumnIndexOrThrow throws, so callers query with a null projection.
     */
    public static CachedUploadResponse readCheckEvent(Cursor cursor) {
        CachedUploadResponse item = new CachedUploadResponse();
        item.taskKey = cursor.getString(cursor.getColumnIndexOrThrow("task_key"));
        item.eventId = cursor.getString(cursor.getColumnIndexOrThrow("event_id"));
        String payloadText = cursor.getString(cursor.getColumnIndexOrThrow("payload"));
        item.payload = payloadText;
        item.attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count"));
        item.nextAttemptAt = cursor.getLong(cursor.getColumnIndexOrThrow("next_attempt_at"));
        cursor.getString(cursor.getColumnIndexOrThrow("last_error"));
        return item;
    }

    /**
     * Matching both keys means a delete for an older event leaves a newer event saved later under
     * the same task key with a different event id. Blank keys do nothing.
     */
    public synchronized void deleteCheckEvent(String taskKey, String eventId) {
        if (isBlank(taskKey) || isBlank(eventId)) {
            return;
        }
        getWritableDatabase().delete("delivery_check_events", "task_key = ? AND event_id = ?", new String[]{taskKey, eventId});
    }

    public synchronized CachedUploadResponse findCheckEvent(String taskKey) {
        if (isBlank(taskKey)) {
            return null;
        }
        CachedUploadResponse item = null;
        // task_key is the primary key, so at most one row comes back; the result is null for a
        // blank key or when no row exists.
        Cursor cursor = getReadableDatabase().query("delivery_check_events", null, "task_key = ?", new String[]{taskKey}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                item = readCheckEvent(cursor);
            }
            return item;
        } finally {
            cursor.close();
        }
    }

    /**
     * The arguments map to columns as written: type goes to file_name, mime to file_path and file
     * to note (null becomes ""), while mime_type is always image/jpeg. A new row starts with zero
     * attempts and is due at once. insertOrThrow throws an SQLException if, for example, a null
     * date or driver breaks a NOT NULL column.
     */
    public void insertPendingUpload(String dateKey, String driver, String type, String mime, String file) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("date", dateKey);
        values.put("driver_name", driver);
        values.put("file_name", type);
        values.put("mime_type", "image/jpeg");
        values.put("file_path", mime);
        values.put("note", file == null ? "" : file);
        values.put("error", "");
        values.put("attempt_count", 0);
        values.put("next_attempt_at", 0L);
        values.put("permanent_failure", 0);
        values.put("created_at", now);
        values.put("updated_at", now);
        getWritableDatabase().insertOrThrow("pending_uploads", null, values);
    }

    public ArrayList<PendingUpload> queryPendingUploads(String where, String[] order) {
        ArrayList<PendingUpload> list = new ArrayList<>();
        // where and order are the selection and its bound arguments, passed straight to query; a
        // null where returns every row. Rows come back oldest first.
        Cursor cursor = getReadableDatabase().query("pending_uploads", null, where, order,
                null, null, "created_at ASC");
        try {
            while (cursor.moveToNext()) {
                PendingUpload item = new PendingUpload();
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                item.date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                item.driverName = cursor.getString(cursor.getColumnIndexOrThrow("driver_name"));
                item.fileName = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
                item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                item.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                // note is read leniently: a cursor without that column yields "" instead of
                // throwing.
                int noteIdx = cursor.getColumnIndex("note");
                item.note = noteIdx >= 0 ? cursor.getString(noteIdx) : "";
                item.error = cursor.getString(cursor.getColumnIndexOrThrow("error"));
                item.attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count"));
                cursor.getLong(cursor.getColumnIndexOrThrow("next_attempt_at"));
                // permanent_failure is stored as an integer; any non-zero value reads as true.
                item.permanentFailure = cursor.getInt(cursor.getColumnIndexOrThrow("permanent_failure")) != 0;
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized ArrayList<CachedUploadResponse> queryReadyCheckEvents(long now) {
        // A negative time is clamped to 0. The value is bound as text, and the column's INTEGER
        // affinity makes SQLite compare it as a number. Rows with next_attempt_at 0, as
        // saveCheckEvent writes them, are therefore always due.
        String threshold = String.valueOf(Math.max(0L, now));
        ArrayList<CachedUploadResponse> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("delivery_check_events",
                null,
                "next_attempt_at <= ?",
                new String[]{threshold},
                null, null, "created_at ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(readCheckEvent(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized void markCheckEventFailed(CachedUploadResponse item, String error) {
        if (item == null || isBlank(item.taskKey) || isBlank(item.eventId)) {
            return;
        }
        // A negative stored count is treated as 0, and the counter stops at 30. Worked values:
        // attemptCount 0 gives attempts 1 and a 2000 ms delay; attemptCount 2 gives attempts 3 and
        // 8000 ms; at attempts 6 the delay would be 64000 ms, so it is capped to 60000 ms.
        int attempts = Math.min(30, Math.max(0, item.attemptCount) + 1);
        // Exponential backoff starting at 2 s, capped at 60 s.
        long delay = 2000L;
        for (int i = 1; i < attempts; i++) {
            delay = Math.min(60000L, delay * 2L);
        }
        ContentValues values = new ContentValues();
        values.put("attempt_count", attempts);
        values.put("next_attempt_at", System.currentTimeMillis() + delay);
        // A null error is stored as "Sync failed", because the column is NOT NULL.
        String lastError = error == null ? "Sync failed" : error;
        values.put("last_error", lastError);
        values.put("updated_at", System.currentTimeMillis());
        // Both keys must match, so if saveCheckEvent has meanwhile replaced the task's event with
        // a new event id, no row changes.
        getWritableDatabase().update("delivery_check_events", values, "task_key = ? AND event_id = ?",
                new String[]{item.taskKey, item.eventId});
    }

    /**
     * Stores or replaces the single event for a task and resets its retry state so it is due at
     * once. payload must be non-null, since toString is called on it.
     */
    public synchronized void saveCheckEvent(String taskKey, String eventId, JSONObject payload) {
        if (isBlank(taskKey) || isBlank(eventId)) {
            return;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("task_key", taskKey);
        values.put("event_id", eventId);
        values.put("payload", payload.toString());
        values.put("attempt_count", 0);
        values.put("next_attempt_at", 0L);
        values.put("last_error", "");
        values.put("updated_at", now);
        // Reads the existing row's created_at so a replaced event keeps its place in the
        // created_at ordering; a new task key uses now.
        Cursor cursor = getReadableDatabase().query("delivery_check_events",
                new String[]{"created_at"},
                "task_key = ?",
                new String[]{taskKey},
                null, null, null);
        try {
            values.put("created_at", cursor.moveToFirst() ? cursor.getLong(0) : now);
        } finally {
            cursor.close();
        }
        // CONFLICT_REPLACE on the task_key primary key deletes the old row and inserts this one,
        // so at most one event is kept per task, whatever its event id.
        getWritableDatabase().insertWithOnConflict("delivery_check_events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
