/*
 * Loads a captured sticker photo and passes it to MainActivity's sticker RUT recognition, trying
 * up to two Uris and then a search for a recent photo. It is an IoRunnable, so a complete failure
 * surfaces as an IOException from run.
 */
package app.delivery;

import android.net.Uri;

import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.io.IOException;

/**
 * Reads the camera's sticker photo (the preferred Uri first, then the fallback, then the newest
 * photo taken since sourceId) and hands it to the sticker OCR.
 */
public final class StickerImageSaver implements IoRunnable {
    public final Object payload;
    public final Object firstUri;
    public final Comparable secondUri;
    public final Object mimeType;
    public final Object targetFile;
    public final long sourceId;

    @Override
    public void run() throws IOException {
        Uri[] uris;
        // Uris are tried in order: firstUri, set from the constructor's fallbackUri, then
        // secondUri; a null entry is skipped.
        if (this.firstUri == null) {
            uris = new Uri[]{(Uri) this.secondUri};
        } else {
            uris = new Uri[]{(Uri) this.firstUri, (Uri) this.secondUri};
        }
        IOException error = null;
        for (Uri uri : uris) {
            if (uri != null) {
                try {
                    // A successful read releases the Uri and deletes targetFile before
                    // recognition; a failed read only records its error, so only the last Uri
                    // error is kept.
                    File file = ((MainActivity) this.payload).readImageWithRetry(uri, (String) this.mimeType);
                    ((MainActivity) this.payload).releasePhotoUri(uri);
                    MainActivity.deleteQuietly((File) this.targetFile);
                    MainActivity.recognizeStickerRut((MainActivity) this.payload, file);
                    return;
                } catch (IOException e) {
                    error = e;
                }
            }
        }
        try {
            // As a last resort the newest photo since sourceId is used; the content at secondUri
            // is deleted whether this works or not.
            File file = MainActivity.findRecentPhoto((MainActivity) this.payload, this.sourceId, (String) this.mimeType);
            MainActivity.deleteQuietly((File) this.targetFile);
            ((MainActivity) this.payload).deleteContentUri((Uri) this.secondUri);
            MainActivity.recognizeStickerRut((MainActivity) this.payload, file);
        } catch (IOException e2) {
            Throwable throwable = e2;
            // The earlier Uri error is attached as suppressed, and the rethrown exception keeps
            // the search error as its cause.
            if (error != null) {
                throwable.addSuppressed(error);
            }
            ((MainActivity) this.payload).deleteContentUri((Uri) this.secondUri);
            throw new IOException("\u6ca1\u6709\u8bfb\u53d6\u5230\u53ef\u7528\u8d34\u7eb8\u56fe\u7247\uff1a" + e2.getMessage(), e2);
        }
    }

    public StickerImageSaver(MainActivity activityRef, Uri fallbackUri, Uri preferredUri, String mimeType, File targetFile, long sourceId) {
        this.payload = activityRef;
        this.firstUri = fallbackUri;
        this.secondUri = preferredUri;
        this.mimeType = mimeType;
        this.targetFile = targetFile;
        this.sourceId = sourceId;
    }
}
