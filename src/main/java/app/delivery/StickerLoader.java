/*
 * Runs a blocking sticker-location sync with the activity's database, preferences, server address,
 * password and device id, then posts the outcome to the main thread. The ActionRunnable receives
 * this loader, so its cacheKey travels with the result.
 */
package app.delivery;

import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

/**
 * Refreshes the sticker page: the server's shelf locations are merged into this phone's, then the
 * page shows them (the RUT kept under the cache key) through ActionRunnable 13, with the error
 * when the server could not be reached.
 */
public final class StickerLoader implements Runnable {
    public final MainActivity activity;
    public final String cacheKey;

    public StickerLoader(MainActivity activity, String cacheKey) {
        this.activity = activity;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void run() {
        Exception error = null;
        try {
            DeliveryUploader.syncStickerLocations(activity.database, activity.prefs, activity.getServerUrl(), activity.getUploadPassword(), activity.getOrCreateDeviceId());
        } catch (Exception e) {
            error = e;
        }
        activity.mainHandler.post(new ActionRunnable(this, error, 13, false));
    }
}
