package app.delivery;

import com.norveza.deliveryupload.MainActivity;

/** Loads the shelf locations kept under a cache key, then shows them through ActionRunnable 13. */
public final class StickerLoader implements Runnable {
    public final MainActivity activity;
    public final String cacheKey;

    public StickerLoader(MainActivity activity, String cacheKey) {
        this.activity = activity;
        this.cacheKey = cacheKey;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("not yet: Stocker: shelf locations, continuous shelving, taking off, sync with the servers, logs");
    }
}
