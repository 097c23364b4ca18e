/*
 * Logs a voice clip playback error with the clip index and error codes, then skips to the next
 * clip, as a completion would.
 */
package app.delivery;

import android.media.MediaPlayer;
import android.util.Log;

public final class VoiceErrorListener implements MediaPlayer.OnErrorListener {
    public final SpanishVoicePlayer voicePlayer;
    public final int index;

    public VoiceErrorListener(SpanishVoicePlayer spanishVoicePlayer, int i) {
        this.voicePlayer = spanishVoicePlayer;
        this.index = i;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("SpanishScanVoice", "Audio " + index + " failed: " + what + "/" + extra);
        MediaPlayer thisPlayer = voicePlayer.player;
        // Only the player currently held by voicePlayer moves the queue on; errors from a replaced
        // player are just logged.
        if (thisPlayer == mp) {
            voicePlayer.releasePlayer();
            voicePlayer.playCurrent();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener, which would advance the queue twice.
        return true;
    }
}
