package app.delivery;

import android.media.MediaPlayer;
import android.util.Log;

import com.norveza.deliveryupload.MainActivity;


import org.json.JSONObject;

/**
 * One Runnable for several jobs chosen by mode. Mode 0 fetches a transport profile. Mode 1 is a
 * playback timeout and mode 2 a delayed start.
 */
public final class TaskDispatcher implements Runnable {
    public final int mode;
    public final Object target;      // activity or voice player, depending on mode
    public final Object argument;    // session, media player or tone request
    public final int value;          // index

    /**
     * The first int becomes value and the second becomes mode, the reverse of the field order.
     */
    public TaskDispatcher(int value, int mode, Object target, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                JSONObject response = null;
                Exception error;
                try {
                    // On failure the response stays null and error holds the exception. The
                    // outcome always goes back through mainHandler.
                    response = activity.requestFromServers(activity.getServerUrl(),
                            MainActivity.buildTransportProfileUrl(activity, ((DeviceSession) this.argument).task),
                            activity.getOperatorId());
                    error = null;
                } catch (Exception e) {
                    error = e;
                }

                Runnable callback = new SyncTask(this, response, error, 8);

                activity.mainHandler.post(callback);
                return;
            }
            case 1: {
                // Playback watchdog: skip to the next clip if this one is still playing.
                SpanishVoicePlayer player = (SpanishVoicePlayer) this.target;
                // The comparison is by identity. If the player was replaced or released since this
                // was scheduled, the timeout is stale and does nothing.
                if (player.player == (MediaPlayer) this.argument) {
                    Log.e("SpanishScanVoice", "Audio timed out: " + this.value);
                    if (player.player == (MediaPlayer) this.argument) {
                        player.releasePlayer();
                        player.playCurrent();
                    }
                    return;
                }
                return;
            }
            case 2: {
                SpanishVoicePlayer player = (SpanishVoicePlayer) this.target;

                // Starts playback only if nothing is playing and the queue still points at the
                // same request and index. Otherwise a later call has taken over.
                if (player.player == null && player.current == (ToneRequest) this.argument && player.index == this.value) {
                    player.playCurrent();
                }
                return;
            }
        }
    }
}
