/*
 * Plays queued sequences of bundled audio resources one clip at a time on the main looper, adding
 * a loudness boost above 100 percent volume. enqueue copies the ids into a ToneRequest and posts
 * it to handler. playNext moves the queue head into current, and playCurrent starts the clip at
 * index with completion, error and delayed timeout callbacks. The fields current, index, player,
 * enhancer and pendingTimeout describe the clip in flight; releasePlayer frees them, and stop also
 * empties the queue and drops pending posts.
 */
package app.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayDeque;

import delivery.tasks.ActionRunnable;

public final class SpanishVoicePlayer
{
    public final Context appContext;
    public final SharedPreferences prefs;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Requests waiting behind current, in arrival order.
     */
    public final ArrayDeque<ToneRequest> queue = new ArrayDeque<>();

    public ToneRequest current;
    public MediaPlayer player;
    public LoudnessEnhancer enhancer;
    public TaskDispatcher pendingTimeout;

    /**
     * Position in current.samples of the next clip to start; reset to 0 for each new request.
     */
    public int index;
    public boolean paused;
    public boolean stopped;

    public SpanishVoicePlayer(Activity activity, SharedPreferences prefs)
    {
        this.appContext = activity.getApplicationContext();
        this.prefs = prefs;
    }

    public final void stop()
    {
        // Passing null removes every pending post, including enqueue messages and the timeout, so
        // nothing already posted resumes playback; the stopped flag is not set here.
        handler.removeCallbacksAndMessages(null);
        queue.clear();
        current = null;
        releasePlayer();
    }

    public final void playNext()
    {
        // Returns while a request is in progress, so requests never overlap.
        if (stopped || paused || current != null || queue.isEmpty())
        {
            return;
        }

        current = queue.removeFirst();
        index = 0;
        playCurrent();
    }

    public final void applyLoudness(final MediaPlayer p, final int vol)
    {
        LoudnessEnhancer e = null;
        try
        {
            e = new LoudnessEnhancer(p.getAudioSessionId());
            // Volume is clamped to 0..400 percent and turned into millibels as 2000·log10(v/100):
            // 200% gives about 602, 400% about 1204, and 100% or less gives 0.
            final int v = Math.max(0, Math.min(400, vol));
            final int gain = v <= 100
                    ? 0
                    : Math.round((float) (Math.log10(v / 100.0) * 2000.0));
            e.setTargetGain(gain);
            e.setEnabled(true);
            if (!e.getEnabled())
            {
                throw new IllegalStateException("Loudness enhancer did not enable");
            }
            enhancer = e;
        }
        catch (Exception ex)
        {
            // On failure the new effect is released and the clip plays at normal volume; enhancer
            // keeps its previous value.
            if (e != null)
            {
                try { e.release(); } catch (Exception ignored) { }
            }
            Log.e("SpanishScanVoice", "Loudness boost unavailable; using normal volume", ex);
        }
    }

    public final boolean enqueue(int[] newSamples, boolean isWarn)
    {
        if (newSamples.length == 0)
        {
            return false;
        }
        // The ids are cloned so later changes to the caller's array do not alter the queued
        // request; empty input is refused with false.
        ToneRequest request = new ToneRequest(newSamples.clone(), isWarn);
        handler.post(new ActionRunnable(this, request, 25, false));
        return true;
    }

    public final void playCurrent()
    {
        if (stopped || paused || current == null)
        {
            return;
        }
        // A disabled voice preference or a volume of 0 or less stops everything, discarding queued
        // requests too.
        if (!prefs.getBoolean("spanishVoiceEnabled", true)
                || prefs.getInt("scanVolumePercent", 100) <= 0)
        {
            stop();
            return;
        }
        if (index >= current.samples.length)
        {
            current = null;
            playNext();
            return;
        }

        // index advances before the clip starts, so the error path continues from the next id.
        final int newSamples = current.samples[index++];
        try
        {
            MediaPlayer clip = MediaPlayer.create(appContext, newSamples);
            if (clip == null)
            {
                throw new IllegalStateException("MediaPlayer.create returned null");
            }
            player = clip;
            int vol = Math.max(0, Math.min(400, prefs.getInt("scanVolumePercent", 100)));
            // Player volume is capped at 1.0; at 250% the clip plays at 1.0 and the enhancer adds
            // the extra gain.
            float frac = Math.min(100, vol) / 100.0F;
            clip.setVolume(frac, frac);
            if (vol > 100)
            {
                applyLoudness(clip, vol);
            }
            clip.setOnCompletionListener(new MediaCompletionListener(0, this));
            clip.setOnErrorListener(new VoiceErrorListener(this, newSamples));
            // The timeout is clip duration plus one second, never below 1.5 s: a 2300 ms clip
            // gives 3300 ms, and an unknown duration of -1 gives 1500 ms. It is held in
            // pendingTimeout so releasePlayer can cancel it.
            long timeoutMs = Math.max(1500L, (long) clip.getDuration() + 1000L);
            pendingTimeout = new TaskDispatcher(newSamples, 1, this, clip);
            handler.postDelayed(pendingTimeout, timeoutMs);
            clip.start();
        }
        catch (Exception e)
        {
            Log.e("SpanishScanVoice", "Cannot play bundled audio " + newSamples, e);
            releasePlayer();
            // Continue from a posted message instead of recursing.
            handler.post(new TaskDispatcher(index, 2, this, current));
        }
    }

    public final void releasePlayer()
    {
        if (pendingTimeout != null)
        {
            handler.removeCallbacks(pendingTimeout);
        }
        pendingTimeout = null;
        // Fields are cleared before releasing, and each effect call has its own try so a failed
        // disable still lets release run.
        AudioEffect currentEnhancer = enhancer;
        enhancer = null;
        if (currentEnhancer != null)
        {
            try
            {
                currentEnhancer.setEnabled(false);
            }
            catch (Exception ignored)
            {
            }
            try
            {
                currentEnhancer.release();
            }
            catch (Exception ignored)
            {
            }
        }
        MediaPlayer mp = player;
        player = null;
        if (mp != null)
        {
            mp.release();
        }
    }
}
