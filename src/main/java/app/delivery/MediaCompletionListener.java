/*
 * Handles a MediaPlayer finishing, chosen by kind. Kind 0 moves a SpanishVoicePlayer on to its
 * next clip. Any other kind releases the finished player and clears the sticker-scan activity's
 * reference to it, but only if that reference still points at this player.
 */
package app.delivery;

import android.media.MediaPlayer;

import com.norveza.deliveryupload.StickerScanActivity;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Object target;
    public final int kind;

    public MediaCompletionListener(int i, Object target) {
        this.kind = i;
        this.target = target;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (kind) {

            case 0:
                SpanishVoicePlayer spanishVoicePlayer = (SpanishVoicePlayer) this.target;
                MediaPlayer currentPlayer = spanishVoicePlayer.player;
                // A stale player that has already been replaced may still report completion; the
                // identity check makes it do nothing instead of skipping a clip.
                if (currentPlayer == mediaPlayer) {
                    spanishVoicePlayer.releasePlayer();
                    spanishVoicePlayer.playCurrent();
                }
                break;

            default:
                // A failed release is ignored so that clearing the activity's reference below
                // still runs.
                try {
                    mediaPlayer.release();
                } catch (Exception unused) {
                }
                StickerScanActivity stickerScanActivity = (StickerScanActivity) this.target;
                if (stickerScanActivity.mediaPlayer == mediaPlayer) {
                    stickerScanActivity.mediaPlayer = null;
                }
        }
    }
}
