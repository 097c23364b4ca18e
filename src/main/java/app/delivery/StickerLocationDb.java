/*
 * Keeps a local SQLite store of sticker shelf placements, their UP/DOWN event history and a capped
 * operation log, and syncs them with remote targets. saveLocation and markTaken change a location
 * row, add an event through insertEvent and write a log row through logOperation.
 * pendingLocationsJson and exportEvents pick rows that a target has not yet acknowledged.
 * markLocationsSynced, markEventsSynced and clearDirtyWhenAcked record acknowledgements in the
 * comma-separated synced_targets column, and a location row is no longer dirty once every syncable
 * target is listed there. importLocations and importEvents merge incoming data, keeping a newer
 * dirty local row over an older remote one. Upgrades write a JSON backup of the existing tables
 * before migrating step by step.
 */
package app.delivery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Column-name constants are shared by the SQL built here; the raw SQL strings in createTables and
 * logOperation use the same names written out, so a rename must change both.
 */
public final class StickerLocationDb extends SQLiteOpenHelper {
    public static final String TABLE = "sticker_locations";
    public static final String EVENT_TABLE = "sticker_location_events";

    public static final String COL_ID = "id";

    public static final String COL_TAX_NO = "tax_no";

    public static final String COL_STICKER_NO = "sticker_no";

    public static final String COL_SHELF = "shelf_position";

    public static final String COL_PHOTO = "photo_path";

    public static final String COL_CREATED_AT = "created_at";

    public static final String COL_UPDATED_AT = "updated_at";

    public static final String COL_TAKEN_AT = "taken_at";

    public static final String COL_SYNC_KEY = "sync_key";

    public static final String COL_DIRTY = "dirty";

    public static final String COL_DEVICE_ID = "device_id";

    public static final String COL_REMOTE_UPDATED_AT = "remote_updated_at";

    public static final String COL_SYNCED_TARGETS = "synced_targets";

    private static final String COL_EVENT_ACTION = "action";

    private static final String COL_EVENT_AT = "event_at";

    /**
     * Application context kept only so backupBeforeUpgrade can reach the app's files directory; it
     * is the application context rather than the caller's, so holding it does not pin an activity.
     */
    public final Context appContext;

    /**
     * Appends one row to the operation log and then prunes the table to the 1000 newest rows,
     * ordered by event_at and then id. With 1001 rows, for example, the single oldest row is
     * deleted. Each text field is trimmed and cut to a fixed length. Every exception is swallowed,
     * so logging can never abort the caller's write or transaction. A null database is ignored.
     */
    public static void logOperation(SQLiteDatabase db, String action, String taxNo, String shelfPosition, String detail, String deviceId) {
        if (db == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("action", truncate(40, action));
            values.put("tax_no", truncate(80, taxNo));
            values.put("shelf_position", truncate(80, shelfPosition));
            values.put("detail", truncate(500, detail));
            values.put("event_at", Long.valueOf(System.currentTimeMillis()));
            values.put("device_id", truncate(120, deviceId));
            db.insert("sticker_operation_logs", null, values);
            // The prune runs after every insert, so the table never holds more than 1000 rows for
            // longer than one call.
            db.execSQL("DELETE FROM sticker_operation_logs WHERE id NOT IN (SELECT id FROM sticker_operation_logs ORDER BY event_at DESC, id DESC LIMIT 1000)");
        } catch (Exception ignored) {}
    }

    /**
     * Builds the unique event key as taxNo|position|action|eventAt|deviceId, with the first three
     * trimmed and upper-cased. For example, " ab1 ", "a-01", "up", 1000, "dev" gives
     * "AB1|A-01|UP|1000|dev". A null text part becomes the upper-cased word NULL through
     * String.valueOf. A null device id becomes empty. insertEvent, importEvents and
     * markEventsSynced must all build keys this way, or an event would not be found or
     * deduplicated.
     */
    public static String buildEventKey(String taxNo, String position, String action, long eventAt, String deviceId) {
        return String.valueOf(taxNo).trim().toUpperCase(java.util.Locale.ROOT) + "|" + String.valueOf(position).trim().toUpperCase(java.util.Locale.ROOT) + "|" + String.valueOf(action).trim().toUpperCase(java.util.Locale.ROOT) + "|" + eventAt + "|" + (deviceId == null ? "" : deviceId);
    }

    public StickerLocationDb(Context context) {
        // Schema version 8. Raising it runs onUpgrade, which must gain a matching oldVersion step.
        super(context.getApplicationContext(), "sticker_locations.db", null, 8);
        this.appContext = context.getApplicationContext();
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The backup is taken before any schema change, so the JSON file holds the tables exactly
        // as the old version left them.
        backupBeforeUpgrade(db, oldVersion, newVersion);
        // Databases older than version 2 get the table rebuilt. The old rows are copied into a
        // fresh table that carries the unique tax/shelf index, and INSERT OR IGNORE drops rows
        // that would duplicate a tax/shelf pair.
        if (oldVersion < 2) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE + " RENAME TO " + TABLE + "_old");
                createTables(db);
                db.execSQL("INSERT OR IGNORE INTO " + 
                TABLE + " (" + COL_ID + ", " + COL_TAX_NO + ", " + COL_STICKER_NO + ", " + COL_SHELF + ", " + COL_PHOTO + ", " + COL_CREATED_AT + ", " + COL_UPDATED_AT + ") " +
                "SELECT " + COL_ID + ", " + COL_TAX_NO + ", " + COL_STICKER_NO + ", " + COL_SHELF + ", " + COL_PHOTO + ", " + COL_CREATED_AT + ", " + COL_UPDATED_AT + " " +
                "FROM " + TABLE + "_old");
                db.execSQL("DROP TABLE " + TABLE + "_old");
                db.setTransactionSuccessful();
                // Returns because createTables has already built every later column, table and
                // index. Running the later ALTER steps would then fail with duplicate columns.
                return;
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_TAKEN_AT + " INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_SYNC_KEY + " TEXT NOT NULL DEFAULT ''");
            // Existing rows are added as dirty (1), so each one is queued for its first sync.
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_DIRTY + " INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_DEVICE_ID + " TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_REMOTE_UPDATED_AT + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_dirty ON " + TABLE + "(" + COL_DIRTY + ", " + COL_UPDATED_AT + ")");
        }
        if (oldVersion < 5) {
            // The events table is created here with sync_key and synced_targets already included.
            // This is why the version 7 step adds those columns only for databases that started at
            // version 5 or 6.
            db.execSQL("CREATE TABLE IF NOT EXISTS sticker_location_events (id INTEGER PRIMARY KEY AUTOINCREMENT," + COL_TAX_NO + " TEXT NOT NULL," + COL_SHELF + " TEXT NOT NULL," + COL_EVENT_ACTION + " TEXT NOT NULL," + COL_EVENT_AT + " INTEGER NOT NULL," + COL_DEVICE_ID + " TEXT NOT NULL DEFAULT ''," + COL_SYNC_KEY + " TEXT NOT NULL DEFAULT ''," + COL_SYNCED_TARGETS + " TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_events_action_time ON sticker_location_events(" + COL_EVENT_ACTION + ", " + COL_EVENT_AT + ")");
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COL_SYNCED_TARGETS + " TEXT NOT NULL DEFAULT ''");
            // The new target list starts empty and every row is flagged dirty again, so every
            // location is resent to each target.
            db.execSQL("UPDATE " + TABLE + " SET " + COL_DIRTY + " = 1, " + COL_SYNCED_TARGETS + " = ''");
        }
        if (oldVersion < 7) {
            db.execSQL("CREATE TABLE IF NOT EXISTS sticker_location_events (id INTEGER PRIMARY KEY AUTOINCREMENT," + COL_TAX_NO + " TEXT NOT NULL," + COL_SHELF + " TEXT NOT NULL," + COL_EVENT_ACTION + " TEXT NOT NULL," + COL_EVENT_AT + " INTEGER NOT NULL," + COL_DEVICE_ID + " TEXT NOT NULL DEFAULT ''," + COL_SYNC_KEY + " TEXT NOT NULL DEFAULT ''," + COL_SYNCED_TARGETS + " TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_events_action_time ON sticker_location_events(" + COL_EVENT_ACTION + ", " + COL_EVENT_AT + ")");
            // Only databases already at version 5 or 6 have an events table without these columns.
            // For lower versions the CREATE in this same run already included them, and a second
            // ADD COLUMN would fail.
            if (oldVersion >= 5) {
                db.execSQL("ALTER TABLE sticker_location_events ADD COLUMN " + COL_SYNC_KEY + " TEXT NOT NULL DEFAULT ''");
                db.execSQL("ALTER TABLE sticker_location_events ADD COLUMN " + COL_SYNCED_TARGETS + " TEXT NOT NULL DEFAULT ''");
            }
            // Back-fills a key for rows that have none, before the unique index is built.
            // Appending the row id makes each filled key distinct; otherwise every row would share
            // the empty key and the unique index below would fail to build.
            db.execSQL("UPDATE sticker_location_events SET " + COL_SYNC_KEY + " = " + COL_TAX_NO + " || '|' || " + COL_SHELF + " || '|' || " + COL_EVENT_ACTION + " || '|' || " + COL_EVENT_AT + " || '|' || " + COL_DEVICE_ID + " || '|' || id WHERE " + COL_SYNC_KEY + " = ''");
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sticker_events_sync_key ON sticker_location_events(" + COL_SYNC_KEY + ")");
        }
        if (oldVersion < 8) {
            db.execSQL("CREATE TABLE IF NOT EXISTS sticker_operation_logs (id INTEGER PRIMARY KEY AUTOINCREMENT,action TEXT NOT NULL,tax_no TEXT NOT NULL DEFAULT '',shelf_position TEXT NOT NULL DEFAULT '',detail TEXT NOT NULL DEFAULT '',event_at INTEGER NOT NULL,device_id TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_operation_logs_time ON sticker_operation_logs(event_at DESC, id DESC)");
        }
    }

    /**
     * Builds the full current schema for version 8. The locations table is created without IF NOT
     * EXISTS, so this may only run when that table is absent: on a fresh database, or after the
     * version 2 step has renamed the old table away.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,tax_no TEXT NOT NULL,sticker_no TEXT NOT NULL,shelf_position TEXT NOT NULL,photo_path TEXT,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL,taken_at INTEGER NOT NULL DEFAULT 0,sync_key TEXT NOT NULL DEFAULT '',dirty INTEGER NOT NULL DEFAULT 1,device_id TEXT NOT NULL DEFAULT '',remote_updated_at INTEGER NOT NULL DEFAULT 0,synced_targets TEXT NOT NULL DEFAULT '')");
        // One row per tax number and shelf position. saveLocation depends on this: it updates that
        // row when it exists and inserts a new one otherwise.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sticker_tax_position ON " + 
        TABLE + "(" + COL_TAX_NO + ", " + COL_SHELF + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_tax_no ON " + TABLE + "(" + COL_TAX_NO + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_dirty ON " + TABLE + "(" + COL_DIRTY + ", " + COL_UPDATED_AT + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker_location_events (id INTEGER PRIMARY KEY AUTOINCREMENT,tax_no TEXT NOT NULL,shelf_position TEXT NOT NULL,action TEXT NOT NULL,event_at INTEGER NOT NULL,device_id TEXT NOT NULL DEFAULT '',sync_key TEXT NOT NULL DEFAULT '',synced_targets TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_events_action_time ON sticker_location_events(" + COL_EVENT_ACTION + ", " + COL_EVENT_AT + ")");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_sticker_events_sync_key ON sticker_location_events(" + COL_SYNC_KEY + ")");
        db.execSQL("CREATE TABLE IF NOT EXISTS sticker_operation_logs (id INTEGER PRIMARY KEY AUTOINCREMENT,action TEXT NOT NULL,tax_no TEXT NOT NULL DEFAULT '',shelf_position TEXT NOT NULL DEFAULT '',detail TEXT NOT NULL DEFAULT '',event_at INTEGER NOT NULL,device_id TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sticker_operation_logs_time ON sticker_operation_logs(event_at DESC, id DESC)");
    }

    /**
     * Writes every existing table to one pretty-printed UTF-8 JSON file named with the old
     * version, the new version and the current time, then keeps only the 8 newest backups. Any
     * failure is swallowed, so a failed backup never blocks the upgrade. Nothing is written when
     * the locations table does not exist.
     */
    private void backupBeforeUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (this.appContext == null) return;
        try {
            if (!tableExists(db, "sticker_locations")) return;
            JSONObject root = new JSONObject();
            root.put("backupAt", System.currentTimeMillis());
            root.put("oldVersion", oldVersion);
            root.put("newVersion", newVersion);
            root.put("sticker_locations", tableToJsonArray(db, "sticker_locations"));
            if (tableExists(db, "sticker_location_events")) {
                root.put("sticker_location_events", tableToJsonArray(db, "sticker_location_events"));
            }
            if (tableExists(db, "sticker_operation_logs")) {
                root.put("sticker_operation_logs", tableToJsonArray(db, "sticker_operation_logs"));
            }
            File dir = new File(this.appContext.getFilesDir(), "sticker-location-backups");
            // Gives up quietly if the backup directory cannot be created.
            if (!dir.exists() && !dir.mkdirs()) return;
            File file = new File(dir, "sticker_locations_v" + oldVersion + "_to_" + newVersion + "_" + System.currentTimeMillis() + ".json");
            FileOutputStream output = new FileOutputStream(file);
            try {
                output.write(root.toString(2).getBytes("UTF-8"));
            } finally {
                output.close();
            }
            keepLatestBackups(dir, 8);
        } catch (Exception ignored) {}
    }

    /**
     * Returns true when sqlite_master lists a table of exactly that name. The cursor is closed
     * before the result is returned.
     */
    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Turns every row of a table into a JSON object keyed by column name. Cursor type 0 becomes
     * JSON null, 1 a long, 2 a double and 4 (blob) an empty string; strings reach the final
     * branch. Runs the query with no filter, so the whole table is loaded into memory.
     */
    public static JSONArray tableToJsonArray(SQLiteDatabase db, String table) throws JSONException {
        JSONArray result = new JSONArray();
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int index = 0; index < columns.length; index++) {
                    int type = cursor.getType(index);
                    if (type == 0) {
                        row.put(columns[index], JSONObject.NULL);
                    } else if (type == 1) {
                        row.put(columns[index], cursor.getLong(index));
                    } else if (type == 2) {
                        row.put(columns[index], cursor.getDouble(index));
                    } else if (type == 4) {
                        row.put(columns[index], "");
                    } else {
                        row.put(columns[index], cursor.getString(index));
                    }
                }
                result.put(row);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Sorts the directory entries with SortComparator and deletes every entry before the last
     * `keep`. With 10 files and keep 8, for example, indexes 0 and 1 are deleted. The comparator
     * therefore decides which files survive. Entries that are not files are skipped but still
     * count toward the total. Nothing happens when there are `keep` or fewer entries, or when the
     * listing fails.
     */
    private static void keepLatestBackups(File dir, int keep) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= keep) return;
        Arrays.sort(files, new SortComparator(0));
        for (int index = 0; index < files.length - keep; index++) {
            try {
                if (files[index].isFile()) {
                    files[index].delete();
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Null becomes an empty string, and the value is trimmed before it is cut. For example, "
     * abcd " with maxLength 2 gives "ab".
     */
    public static String truncate(int maxLength, String value) {
        String result = value == null ? "" : value.trim();
        return result.length() > maxLength ? result.substring(0, maxLength) : result;
    }

    /**
     * Returns the rows for a tax number that have not been taken (taken_at = 0), newest update
     * first. The tax number is matched exactly, with no trimming or change of case.
     */
    public final ArrayList findActiveByTax(String taxNo) {
        ArrayList result = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, "tax_no = ? AND taken_at = 0", new String[]{taxNo}, null, null, "updated_at DESC", null);
        try {
            while (cursor.moveToNext()) {
                result.add(readRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Marks each given location as taken and returns the ones actually changed along with their
     * count. Null entries, and entries already carrying a takenAt, are skipped. The update is
     * guarded by taken_at = 0, so a row taken elsewhere in the meantime changes nothing and gets
     * no event or log. All changes share one timestamp and one transaction.
     */
    public final ValueHolder markTaken(String deviceId, ArrayList locations) {
        ValueHolder result = new ValueHolder();
        if (locations.isEmpty()) return result;
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            Iterator it = locations.iterator();
            while (it.hasNext()) {
                PendingLocation location = (PendingLocation) it.next();
                if (location == null || location.takenAt > 0) continue;
                ContentValues values = new ContentValues();
                values.put("taken_at", Long.valueOf(now));
                values.put("updated_at", Long.valueOf(now));
                // The row becomes dirty and its target list is cleared, so every target receives
                // the taken state again.
                values.put("dirty", Integer.valueOf(1));
                values.put("device_id", deviceId == null ? "" : deviceId);
                values.put("synced_targets", "");
                int changed = db.update(TABLE, values, "id = ? AND taken_at = 0", new String[]{String.valueOf(location.id)});
                if (changed > 0) {
                    location.takenAt = now;
                    // insertEvent and logOperation write through the helper's cached writable
                    // connection, which is this same database. Their rows therefore commit or roll
                    // back together with the update.
                    insertEvent(location.taxNo, location.shelfPosition, "DOWN", now, deviceId);
                    logOperation(db, "DOWN", location.taxNo, location.shelfPosition, "已拿货位", deviceId);
                    ((ArrayList) result.value).add(location);
                    result.count += changed;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /** A RUT's sticker put up on a shelf position (again, if it was taken off), to be synced, with its event and log. */
    public final void saveLocation(String taxNo, String position, long now, String deviceId) {
        ContentValues values = new ContentValues();
        values.put("tax_no", taxNo);
        values.put("sticker_no", "1");
        values.put("shelf_position", position);
        values.put("updated_at", now);
        values.put("taken_at", 0L);
        values.put("sync_key", shelfKey(taxNo, position));
        values.put("dirty", 1);
        values.put("device_id", deviceId);
        values.put("synced_targets", "");
        SQLiteDatabase db = getWritableDatabase();
        // The match on tax number and position is exact, while the event and the sync key use
        // trimmed upper-cased values. The caller must pass non-null strings, because shelfKey
        // trims both. created_at is set only on insert, so putting a sticker back on an existing
        // slot keeps its original creation time.
        if (db.update("sticker_locations", values, "tax_no = ? AND shelf_position = ?", new String[] {taxNo, position}) == 0) {
            values.put("created_at", now);
            db.insert("sticker_locations", null, values);
        }
        // The event and the log are written outside any transaction, after the row update or
        // insert.
        insertEvent(taxNo, position, "UP", now, deviceId);
        logOperation(db, "UP", taxNo, position, "已上架", deviceId);
    }

    /**
     * Adds one event with trimmed, upper-cased tax number and position and an empty target list,
     * so every target will export it. An event whose key already exists is silently ignored
     * because of the unique sync_key index. The action text is stored as given.
     */
    public final void insertEvent(String taxNo, String position, String action, long eventAt, String deviceId) {
        ContentValues values = new ContentValues();
        values.put(COL_TAX_NO, String.valueOf(taxNo).trim().toUpperCase(java.util.Locale.ROOT));
        values.put(COL_SHELF, String.valueOf(position).trim().toUpperCase(java.util.Locale.ROOT));
        values.put(COL_EVENT_ACTION, action);
        values.put(COL_EVENT_AT, Long.valueOf(eventAt));
        values.put(COL_DEVICE_ID, deviceId == null ? "" : deviceId);
        values.put(COL_SYNC_KEY, buildEventKey(taxNo, position, action, eventAt, deviceId));
        values.put(COL_SYNCED_TARGETS, "");
        getWritableDatabase().insertWithOnConflict(EVENT_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns events that the given target has not yet acknowledged, oldest first by event time
     * and then id, capped at 500. An event stored without a device id is sent with localDeviceId,
     * or an empty string when that is null. A JSONException becomes a RuntimeException.
     */
    public final JSONArray exportEvents(String localDeviceId, String targetId) {
        try {
            JSONArray result = 
            new JSONArray();
            SQLiteDatabase db = 
            getReadableDatabase();
            Cursor cursor = 
            db.rawQuery("SELECT " + 
            COL_TAX_NO + ", " + COL_SHELF + ", " + COL_EVENT_ACTION + ", " + COL_EVENT_AT + ", " + COL_DEVICE_ID + ", " + COL_SYNC_KEY + ", " + COL_SYNCED_TARGETS + " FROM " + 
            EVENT_TABLE + " ORDER BY " + COL_EVENT_AT + " ASC, " + COL_ID + " ASC", null);
            try {
                while (cursor.moveToNext()) {
                    // Column 6 is synced_targets. containsTarget treats server, public and lan as
                    // the same target.
                    if (!containsTarget(cursor.getString(6), targetId)) {
                        JSONObject item = new JSONObject();
                        item.put("taxNo", cursor.getString(0));
                        item.put("shelfPosition", cursor.getString(1));
                        item.put("action", cursor.getString(2));
                        item.put("eventAt", cursor.getLong(3));
                        String deviceId = cursor.getString(4);
                        if (deviceId == null || deviceId.trim().isEmpty()) {
                            deviceId = localDeviceId == null ? "" : localDeviceId;
                        }
                        item.put("deviceId", deviceId);
                        item.put("syncKey", cursor.getString(5));
                        result.put(item);
                        if (result.length() >= Math.max(1, 500)) {
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
            return result;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns dirty location rows that the given target has not yet acknowledged, oldest update
     * first, capped at 500. A row already acknowledged by this target stays dirty for others but
     * is skipped here.
     */
    public final JSONArray pendingLocationsJson(String localDeviceId, String targetId) {
        JSONArray result = new JSONArray();
        SQLiteDatabase db = 
        getReadableDatabase();
        Cursor cursor = db.query(TABLE, null, "dirty = 1", null, null, null, "updated_at ASC", null);
        try {
            while (cursor.moveToNext()) {
                PendingLocation record = readRecord(cursor);
                if (!containsTarget(record.syncedTargets, targetId)) {
                    result.put(recordToJson(record, localDeviceId));
                    if (result.length() >= Math.max(1, 500)) {
                        break;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Adds the target to synced_targets for every sent event, all in one transaction. An item
     * missing syncKey gets its key rebuilt from its fields with buildEventKey. When no stored
     * event matches the key, the target list reads as empty and the update changes no row.
     */
    public final void markEventsSynced(JSONArray payloadEvents, String targetId) {
        if (payloadEvents.length() == 0) return;
        SQLiteDatabase db = 
        getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < payloadEvents.length(); index++) {
                JSONObject item = payloadEvents.optJSONObject(index);
                if (item == null) continue;
                String syncKey = item.optString("syncKey", "").trim();
                if (syncKey.length() == 0) {
                    syncKey = buildEventKey(item.optString("taxNo", ""), item.optString("shelfPosition", ""), item.optString("action", ""), item.optLong("eventAt", 0L), item.optString("deviceId", ""));
                }
                String current = "";
                Cursor cursor = db.query(EVENT_TABLE, new String[]{COL_SYNCED_TARGETS}, COL_SYNC_KEY + " = ?", new String[]{syncKey}, null, null, null, "1");
                try {
                    if (cursor.moveToFirst()) {
                        current = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                // mergeTargets also normalizes the stored list, and adding the same target twice
                // leaves the list unchanged.
                values.put(COL_SYNCED_TARGETS, mergeTargets(current, targetId));
                db.update(EVENT_TABLE, values, COL_SYNC_KEY + " = ?", new String[]{syncKey});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts events with the given action inside [startMs, endMs) that have no partner within
     * 120000 ms on the same tax number and shelf. An UP looks forward for a DOWN, and a DOWN looks
     * back for an UP. For example, an UP at 1000000 with a same-slot DOWN at 1090000 is paired
     * (90000 ≤ 120000) and not counted, while a DOWN at 1200000 would not pair. Any action other
     * than UP or DOWN is always counted.
     */
    public final int countBounceEvents(String action, long startMs, long endMs) {
        // Read two extra minutes before and after the range so a DOWN can be paired with an
        // earlier UP, and an UP with a later DOWN.
        long queryStart = Math.max(0L, startMs - 120000L);
        ArrayList events = new ArrayList();
        SQLiteDatabase db = 
        getReadableDatabase();
        Cursor cursor = 
        db.rawQuery("SELECT " + 
        COL_TAX_NO + ", " + COL_SHELF + ", " + COL_EVENT_ACTION + ", " + COL_EVENT_AT + " FROM " + 
        EVENT_TABLE + " WHERE " + COL_EVENT_AT + " >= ? AND " + COL_EVENT_AT + " < ? ORDER BY " + COL_EVENT_AT + " ASC, " + COL_ID + " ASC", new String[]{String.valueOf(queryStart), String.valueOf(endMs + 120000L)});
        try {
            while (cursor.moveToNext()) {
                // The fields are reused as a plain holder: customer holds the tax number, route
                // the shelf position, code the action and timestamp the event time.
                DeliveryRecord event = 
                new DeliveryRecord();
                event.customer = cursor.getString(0);
                event.route = cursor.getString(1);
                event.code = cursor.getString(2);
                event.timestamp = cursor.getLong(3);
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        int warnings = 
        0;
        for (int index = 0; index < events.size(); index++) {
            DeliveryRecord event = (DeliveryRecord) events.get(index);
            if (action.equals(event.code) && event.timestamp >= startMs && event.timestamp < endMs) {
                DeliveryRecord current = (DeliveryRecord) events.get(index);
                boolean bounce = false;
                if ("UP".equals(current.code)) {
                    for (int next = 
                    index + 1; next < events.size(); next++) {
                        DeliveryRecord candidate = (DeliveryRecord) events.get(next);
                        // Events are sorted by time, so once the gap exceeds two minutes no later
                        // event can pair, and the scan stops.
                        if (candidate.timestamp - current.timestamp > 120000L) {
                            break;
                        }
                        if (isSameShelfSlot(current, candidate) && "DOWN".equals(candidate.code)) {
                            bounce = true;
                            break;
                        }
                    }
                } else if ("DOWN".equals(current.code)) {
                    for (int next = 
                    index - 1; next >= 0; next--) {
                        DeliveryRecord candidate = (DeliveryRecord) events.get(next);
                        // Same early stop, scanning backward through earlier events.
                        if (current.timestamp - candidate.timestamp > 120000L) {
                            break;
                        }
                        if (isSameShelfSlot(current, candidate) && "UP".equals(candidate.code)) {
                            bounce = true;
                            break;
                        }
                    }
                }
                if (!bounce) warnings++;
            }
        }
        return warnings;
    }

    /**
     * Compares tax number and shelf exactly; String.valueOf lets null fields compare as the text
     * "null".
     */
    public static boolean isSameShelfSlot(DeliveryRecord left, DeliveryRecord right) {
        return String.valueOf(left.customer).equals(String.valueOf(right.customer)) && String.valueOf(left.route).equals(String.valueOf(right.route));
    }

    /**
     * Builds the sync payload for a location. updatedAt is sent twice, as updatedAt and
     * clientUpdatedAt, so markLocationsSynced can later match the reply against the version that
     * was sent. deviceId is always the local id, never the row's stored device. A missing photo
     * path is sent as an empty string.
     */
    public static JSONObject recordToJson(PendingLocation record, String localDeviceId) {
        try {
            JSONObject json = 
            new JSONObject();
            json.put("taxNo", record.taxNo);
            json.put("stickerNo", record.stickerNo);
            json.put("shelfPosition", record.shelfPosition);
            json.put("photoPath", record.photoPath == null ? "" : record.photoPath);
            json.put("updatedAt", record.updatedAt);
            json.put("clientUpdatedAt", record.updatedAt);
            json.put("takenAt", record.takenAt);
            json.put("deviceId", localDeviceId == null ? "" : localDeviceId);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges remote events in one transaction. Tax number, position and action are trimmed and
     * upper-cased, and the key is rebuilt locally rather than taken from the payload. Events with
     * no tax number, no position or a non-positive time are skipped. Each new row starts
     * acknowledged by localTargetId, so exportEvents for that target will not send it back.
     * Duplicates are dropped by the unique key.
     */
    public final void importEvents(JSONArray events, String localTargetId) {
        if (events == null || events.length() == 0) return;
        SQLiteDatabase db = 
        getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < events.length(); index++) {
                JSONObject item = events.optJSONObject(index);
                if (item == null) continue;
                String taxNo = item.optString("taxNo", "").trim().toUpperCase(java.util.Locale.ROOT);
                String position = item.optString("shelfPosition", "").trim().toUpperCase(java.util.Locale.ROOT);
                String action = item.optString("action", "").trim().toUpperCase(java.util.Locale.ROOT);
                long eventAt = item.optLong("eventAt", 0L);
                String deviceId = item.optString("deviceId", "").trim();
                if (taxNo.length() != 0 && position.length() != 0 && eventAt > 0) {
                    String syncKey = buildEventKey(taxNo, position, action, eventAt, deviceId);
                    ContentValues values = new ContentValues();
                    values.put(COL_TAX_NO, taxNo);
                    values.put(COL_SHELF, position);
                    values.put(COL_EVENT_ACTION, action);
                    values.put(COL_EVENT_AT, Long.valueOf(eventAt));
                    values.put(COL_DEVICE_ID, deviceId);
                    values.put(COL_SYNC_KEY, syncKey);
                    values.put(COL_SYNCED_TARGETS, mergeTargets("", localTargetId));
                    db.insertWithOnConflict(EVENT_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies every remote location through upsertRemote in one transaction; null items are
     * skipped. An empty array still opens and commits an empty transaction.
     */
    public final void importLocations(JSONArray records, String localTargetId, ArrayList syncableTargets) {
        if (records == null) return;
        SQLiteDatabase db = 
        getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < records.length(); index++) {
                JSONObject remote = records.optJSONObject(index);
                if (remote != null) {
                    upsertRemote(db, remote, localTargetId, syncableTargets);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Merges one remote location into the local table. A local dirty row that is newer than the
     * remote wins and is left alone. For example, a local updatedAt of 2000 against a remote 1500
     * is kept, but against a remote 2500 it is overwritten. The remote time falls back to now when
     * missing and is never below 1. Rows without a tax number or position are ignored.
     */
    public final void upsertRemote(SQLiteDatabase db, JSONObject remote, String localTargetId, ArrayList syncableTargets) {
        String taxNo = String.valueOf(remote.optString("taxNo", "")).trim().toUpperCase(java.util.Locale.ROOT);
        String position = String.valueOf(remote.optString("shelfPosition", "")).trim().toUpperCase(java.util.Locale.ROOT);
        if (taxNo.length() == 0 || position.length() == 0) return;
        long remoteUpdatedAt = Math.max(1L, remote.optLong("updatedAt", System.currentTimeMillis()));
        PendingLocation local = findLatestRecord(taxNo, position);
        if (local != null && local.dirty == 1 && local.updatedAt > remoteUpdatedAt) {
            // keep local dirty change
        } else {
            // Keeps the targets the local row already had and adds the local target. The row is
            // cleared only when every syncable target is then listed; otherwise it stays dirty and
            // is passed on to the rest.
            String targets = mergeTargets(local == null ? "" : local.syncedTargets, localTargetId);
            ContentValues values = new ContentValues();
            values.put(COL_TAX_NO, taxNo);
            values.put(COL_STICKER_NO, remote.optString("stickerNo", "1"));
            values.put(COL_SHELF, position);
            values.put(COL_PHOTO, remote.optString("photoPath", ""));
            values.put(COL_CREATED_AT, remote.optLong("createdAt", remoteUpdatedAt));
            values.put(COL_UPDATED_AT, remoteUpdatedAt);
            values.put(COL_TAKEN_AT, remote.optLong("takenAt", 0L));
            values.put(COL_SYNC_KEY, shelfKey(taxNo, position));
            values.put(COL_DIRTY, Integer.valueOf(isFullySynced(targets, syncableTargets) ? 0 : 1));
            values.put(COL_DEVICE_ID, remote.optString("deviceId", ""));
            values.put(COL_REMOTE_UPDATED_AT, Long.valueOf(remoteUpdatedAt));
            values.put(COL_SYNCED_TARGETS, targets);
            if (local == null) {
                // With no local match, the new row is inserted. A conflict on the unique tax/shelf
                // index is ignored, not raised.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            } else {
                db.update(TABLE, values, "id = ?", new String[]{String.valueOf(local.id)});
            }
        }
    }

    /**
     * Records that the given target accepted the sent locations. A row is touched only when its
     * updatedAt is still at or below the sent time. For example, a row sent at 1000 but edited
     * locally at 1200 stays unacknowledged, so the newer edit is resent. dirty goes to 0 once
     * every syncable target is listed.
     */
    public final void markLocationsSynced(JSONArray records, String localTargetId, ArrayList syncableTargets) {
        if (records.length() == 0) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int index = 0; index < records.length(); index++) {
                JSONObject item = records.optJSONObject(index);
                if (item == null) continue;
                String taxNo = String.valueOf(item.optString("taxNo", "")).trim().toUpperCase(java.util.Locale.ROOT);
                String position = String.valueOf(item.optString("shelfPosition", "")).trim().toUpperCase(java.util.Locale.ROOT);
                // Prefers clientUpdatedAt, which recordToJson sets, then updatedAt, and never uses
                // a value below 1.
                long sentAt = Math.max(1L, item.optLong("clientUpdatedAt", item.optLong("updatedAt", 0L)));
                if (taxNo.length() != 0 && position.length() != 0) {
                    PendingLocation local = findLatestRecord(taxNo, position);
                    if (local != null && local.updatedAt <= sentAt) {
                        String targets = mergeTargets(local.syncedTargets, localTargetId);
                        ContentValues values = new ContentValues();
                        values.put(COL_SYNCED_TARGETS, targets);
                        values.put(COL_DIRTY, Integer.valueOf(isFullySynced(targets, syncableTargets) ? 0 : 1));
                        db.update(TABLE, values, "id = ?", new String[]{String.valueOf(local.id)});
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears the dirty flag on every dirty row whose normalized target list already names all
     * syncable targets, and stores the normalized list back. For example, "public, Phone-2"
     * becomes "server,phone-2" and is cleared when the syncable targets are server and phone-2.
     * The rows are read in full before the write transaction begins. Nothing happens when the list
     * of syncable targets is empty.
     */
    public final void clearDirtyWhenAcked(ArrayList syncableTargets) {
        if (syncableTargets.isEmpty()) return;
        ArrayList dirtyRecords = new ArrayList();
        SQLiteDatabase readDb = 
        getReadableDatabase();
        Cursor cursor = readDb.query(TABLE, null, "dirty = 1", null, null, null, "updated_at ASC", null);
        try {
            while (cursor.moveToNext()) {
                dirtyRecords.add(readRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        if (dirtyRecords.isEmpty()) return;
        SQLiteDatabase writeDb = 
        getWritableDatabase();
        writeDb.beginTransaction();
        try {
            Iterator it = dirtyRecords.iterator();
            while (it.hasNext()) {
                PendingLocation record = (PendingLocation) it.next();
                String targets = normalizeTargets(record.syncedTargets);
                if (isFullySynced(targets, syncableTargets)) {
                    ContentValues values = 
                    new ContentValues();
                    values.put(COL_DIRTY, Integer.valueOf(0));
                    values.put(COL_SYNCED_TARGETS, targets);
                    writeDb.update(TABLE, values, "id = ?", new String[]{String.valueOf(record.id)});
                }
            }
            writeDb.setTransactionSuccessful();
        } finally {
            writeDb.endTransaction();
        }
    }

    /**
     * Returns the most recently updated row for the exact tax number and position, or null when
     * there is none. The unique index allows at most one such row.
     */
    public final PendingLocation findLatestRecord(String taxNo, String shelfKey) {
        Cursor cursor = 
        getReadableDatabase().query(TABLE, null, COL_TAX_NO + " = ? AND " + COL_SHELF + " = ?", new String[]{taxNo, shelfKey}, null, null, COL_UPDATED_AT + " DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                return readRecord(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps the current cursor row to a PendingLocation. The cursor must include every column named
     * here, because getColumnIndexOrThrow throws otherwise; callers query with a null projection
     * to get them all.
     */
    public static PendingLocation readRecord(Cursor cursor) {
        PendingLocation record = 
        new PendingLocation();
        record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        record.taxNo = cursor.getString(cursor.getColumnIndexOrThrow("tax_no"));
        record.stickerNo = cursor.getString(cursor.getColumnIndexOrThrow("sticker_no"));
        record.shelfPosition = cursor.getString(cursor.getColumnIndexOrThrow("shelf_position"));
        record.photoPath = cursor.getString(cursor.getColumnIndexOrThrow("photo_path"));
        record.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
        record.takenAt = cursor.getLong(cursor.getColumnIndexOrThrow("taken_at"));
        record.dirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty"));
        cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        record.syncedTargets = cursor.getString(cursor.getColumnIndexOrThrow("synced_targets"));
        return record;
    }

    /**
     * Trims and upper-cases both parts around a pipe, so " ab1 " and "a-01" give "AB1|A-01". Both
     * arguments must be non-null.
     */
    public static String shelfKey(String taxNo, String shelfPosition) {
        return taxNo.trim().toUpperCase(java.util.Locale.ROOT) + "|" + shelfPosition.trim().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Splits on commas, lower-cases each part, strips every character outside a-z, 0-9 and hyphen,
     * and maps public and lan to server. Empty parts and repeats are dropped and first-seen order
     * is kept. For example, " Public ,LAN,phone_2" gives "server,phone2".
     */
    public static String normalizeTargets(String raw) {
        String[] parts = (raw == null ? "" : raw).split(",");
        ArrayList result = new ArrayList();
        for (String part : parts) {
            String target = (part == null ? "" : part).trim().toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9-]+", "");
            if ("public".equals(target) || "lan".equals(target)) {
                target = "server";
            }
            if (target.length() > 0 && !result.contains(target)) {
                result.add(target);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < result.size(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append((String) result.get(index));
        }
        return builder.toString();
    }

    /**
     * True only when every syncable target appears in the list, with server, public and lan
     * counted as one. An empty syncable list returns false, so nothing is marked fully synced
     * until the targets are known.
     */
    public static boolean isFullySynced(String targets, ArrayList syncableTargets) {
        if (syncableTargets.isEmpty()) return false;
        Iterator it = syncableTargets.iterator();
        while (it.hasNext()) {
            String target = (String) it.next();
            if (!containsTarget(targets, target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one normalized target to a normalized list unless it is already there. For example,
     * ("server", "Phone-2") gives "server,phone-2", and ("lan", "public") gives "server". A target
     * that normalizes to nothing just returns the normalized list. The target must be non-null.
     */
    public static String mergeTargets(String targets, String target) {
        String normalized = target.trim().toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9-]+", "");
        if ("public".equals(normalized) || "lan".equals(normalized)) {
            normalized = "server";
        }
        if (normalized.length() == 0) return normalizeTargets(targets);
        String current = normalizeTargets(targets);
        if (("," + current + ",").contains("," + normalized + ",")) return current;
        return current.length() == 0 ? normalized : current + "," + normalized;
    }

    /**
     * Checks for the cleaned target as a whole comma-separated entry, with server, public and lan
     * counted as one. For example, "server,phone-2" contains "LAN". The stored list is only
     * lower-cased and trimmed at its ends, not cleaned per entry. An empty or null target never
     * matches.
     */
    public static boolean containsTarget(String targets, String targetId) {
        String target = (targetId == null ? "" : targetId).trim().toLowerCase(java.util.Locale.US).replaceAll("[^a-z0-9-]+", "");
        if (target.length() == 0) return false;
        String current = "," + (targets == null ? "" : targets).trim().toLowerCase(java.util.Locale.US) + ",";
        if (current.contains("," + target + ",")) return true;
        return "server".equals(target) && (current.contains(",public,") || current.contains(",lan,")) || (("public".equals(target) || "lan".equals(target)) && current.contains(",server,"));
    }
}
