/*
 * Bundles three untyped values and one time stamp, set by one of two constructors. Callers cast
 * primary, secondary and tertiary back to Bitmap or String according to the constructor they used,
 * and recycleBitmaps releases whatever bitmaps the slots hold.
 */
package app.delivery;

import android.graphics.Bitmap;

/**
 * Three values and a time, in two roles. As a camera frame for OCR: the captured bitmap, its
 * scaled crop, its binarised crop, and when the frame was taken. As a login session or one request
 * made under it: the user id, the crew key, the token, and when the token expires.
 */
public final class ImageFrame {
    public Object primary;
    public Object secondary;
    public Object tertiary;
    public long durationMs;

    /**
     * Only the captured bitmap is set here; secondary and tertiary stay null until other code
     * stores the crops.
     */
    public ImageFrame(Bitmap bitmap, long startedAt) {
        this.primary = bitmap;
        this.durationMs = startedAt;
    }

    public ImageFrame(String userId, String crewKey, String token, long expiresAt) {
        this.primary = userId;
        this.secondary = crewKey;
        this.tertiary = token;
        this.durationMs = expiresAt;
    }

    public void recycleBitmaps() {
        // Only values that are bitmaps and not yet recycled get recycled, so on a session holder
        // this recycles nothing.
        for (Object value : new Object[] {primary, secondary, tertiary}) {
            if (value instanceof Bitmap && !((Bitmap) value).isRecycled()) ((Bitmap) value).recycle();
        }
        // All three slots are cleared whatever their type; durationMs is kept.
        primary = null;
        secondary = null;
        tertiary = null;
    }
}
