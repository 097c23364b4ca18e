/*
 * Exercises StickerLocationDb against a real SQLite database under Robolectric. Rows are written
 * straight into sticker_locations to act as this phone's unsent edits, importLocations then merges
 * JSON records from the "server" source, and findLatestRecord shows through the photo path which
 * side won. A second test covers sticker_location_events, where a scan event and a take-off are
 * each stored only once.
 */
package app.delivery;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the stickers of other phones merge with this one's, and what is kept once. */
@RunWith(RobolectricTestRunner.class)
public class StickerMergeRulesTest {
    private final StickerLocationDb db = new StickerLocationDb(RuntimeEnvironment.getApplication());
    private final ArrayList<String> targets = new ArrayList<>(java.util.List.of("server"));

    /**
     * Inserts a row as this phone's own unsent change: dirty is 1, the photo path is "local", and
     * the created and updated times are equal.
     */
    private void local(String tax, String shelf, long updatedAt) {
        ContentValues values = new ContentValues();
        values.put("tax_no", tax);
        values.put("sticker_no", "1");
        values.put("shelf_position", shelf);
        values.put("created_at", updatedAt);
        values.put("updated_at", updatedAt);
        values.put("dirty", 1);
        values.put("photo_path", "local");
        db.getWritableDatabase().insert("sticker_locations", null, values);
    }

    /**
     * A record in the camelCase shape importLocations reads, marked by the photo path "remote".
     */
    private JSONObject remote(String tax, String shelf, long updatedAt) throws Exception {
        return new JSONObject().put("taxNo", tax).put("shelfPosition", shelf).put("updatedAt", updatedAt).put("photoPath", "remote");
    }

    private String photoOf(String tax, String shelf) {
        return db.findLatestRecord(tax, shelf).photoPath;
    }

    @Test
    public void aNewerOrEqualRemoteWinsUnlessTheLocalChangeIsNewer() throws Exception {
        // The same local time of 2000 meets remote times of 1000, 2000 and 3000. Only the older
        // remote loses, so a tie goes to the remote record.
        local("76086428-5", "A-1", 2000);
        local("76086428-5", "A-2", 2000);
        local("76086428-5", "A-3", 2000);
        db.importLocations(new JSONArray().put(remote("76086428-5", "A-1", 1000)).put(remote("76086428-5", "A-2", 2000))
                .put(remote("76086428-5", "A-3", 3000)).put(remote("96790240-3", "B-1", 1000)), "server", targets);
        assertEquals("local", photoOf("76086428-5", "A-1"));
        assertEquals("remote", photoOf("76086428-5", "A-2"));
        assertEquals("remote", photoOf("76086428-5", "A-3"));
        // A record with no local counterpart is inserted with dirty set to 0.
        assertEquals(0, db.findLatestRecord("96790240-3", "B-1").dirty);
    }

    private long count(String sql) {
        SQLiteDatabase readable = db.getReadableDatabase();
        // try-with-resources closes the cursor; the queries used here are counts, which return
        // exactly one row for getLong(0).
        try (Cursor cursor = readable.rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void anEventAndATakeOffAreKeptOnce() {
        // The second event differs only in the shelf's case and a trailing space on the tax
        // number, yet it counts as the same event.
        db.insertEvent("76086428-5", "a-1", "UP", 5000, "android-1");
        db.insertEvent("76086428-5 ", "A-1", "UP", 5000, "android-1");
        assertEquals(1, count("SELECT count(*) FROM sticker_location_events"));

        local("76086428-5", "A-2", 2000);
        ArrayList<PendingLocation> shelf = db.findActiveByTax("76086428-5");
        // Taking the same shelf off twice, the second time with the active list read again, still
        // leaves a single DOWN event.
        db.markTaken("android-1", shelf);
        db.markTaken("android-1", db.findActiveByTax("76086428-5"));
        assertEquals(1, count("SELECT count(*) FROM sticker_location_events WHERE action = 'DOWN'"));
    }
}
