package app.delivery;

import com.norveza.deliveryupload.MainActivity;

/**
 * Tests the connection to the server and asks it for a newer app; a newer one is reported
 * through ActionRunnable 14.
 */
public final class UpdateChecker implements Runnable {
    public final MainActivity activity;
    public final boolean manual;
    public final String baseUrl;

    public UpdateChecker(MainActivity activity, boolean manual, String baseUrl) {
        this.activity = activity;
        this.manual = manual;
        this.baseUrl = baseUrl;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("not yet: Settings, app update, voice and sound feedback, overheating, network changes, shortcuts");
    }
}
