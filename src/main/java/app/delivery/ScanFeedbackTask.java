/*
 * Plays the feedback for a scan on DeliveryCheckScanActivity, a tone and a vibration pattern, and
 * then passes the codes to the activity's key handler. Sound and vibration follow the stored
 * preferences. Failures in either are swallowed, so the codes are still enqueued unless the
 * activity is finishing or destroyed.
 */
package app.delivery;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;

public final class ScanFeedbackTask implements Runnable {
    public final int vibrationMode;
    /**
     * Does not switch sound on or off; it picks the tone and its duration, and it is passed on
     * with the codes.
     */
    public final boolean soundEnabled;
    public final DeliveryCheckScanActivity activity;
    public final int[] codes;

    public ScanFeedbackTask(DeliveryCheckScanActivity activity, boolean soundEnabled, int vibrationMode, int[] codes) {
        this.activity = activity;
        this.soundEnabled = soundEnabled;
        this.vibrationMode = vibrationMode;
        this.codes = codes;
    }

    @Override
    public final void run() {
        DeliveryCheckScanActivity activity = this.activity;
        // A closing screen gets no feedback and no enqueue.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        SharedPreferences prefs = activity.preferences;
        boolean soundOn = this.soundEnabled;
        // Sound needs stored preferences with scanSoundEnabled on, which is also its default.
        if (prefs != null && prefs.getBoolean("scanSoundEnabled", true)) {
            try {
                // Volume is clamped to 0–100, so 150 plays at 100, and any value at or below 0
                // stays silent.
                int volumePct = Math.max(0, Math.min(100, prefs == null ? 100 : prefs.getInt("scanVolumePercent", 100)));
                if (volumePct > 0) {
                    // Created once and cached on the activity, so the volume at first creation
                    // stays in effect for later tones.
                    if (activity.toneGenerator == null) {
                        activity.toneGenerator = new ToneGenerator(5, volumePct);
                    }
                    int tone = soundOn ? 26 : 24;
                    int duration = soundOn ? 220 : 100;
                    activity.toneGenerator.startTone(tone, duration);
                }
            } catch (Exception ignored) {
            }
        }
        if (this.vibrationMode != 0) {
            try {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    String intensity = prefs == null ? "normal" : prefs.getString("vibrationIntensity", "normal");
                    // Intensity off skips vibration; strong raises the amplitudes (for example 160
                    // to 210 in mode 1), and any other value uses the normal ones.
                    if (!"off".equals(intensity)) {
                        boolean strong = "strong".equals(intensity);
                        long[] timings;
                        int[] amplitudes;
                        switch (this.vibrationMode) {
                            // Timings alternate off and on, starting with zero delay; mode 4 is 90
                            // ms on, 75 off, 90 on, 75 off, 230 on, 560 ms in total, and unknown
                            // modes fall back to the mode 1 pulse.
                            case 1:
                                timings = new long[]{0, 85};
                                amplitudes = new int[]{0, strong ? 210 : 160};
                                break;
                            case 2:
                                timings = new long[]{0, 150};
                                amplitudes = new int[]{0, strong ? 255 : 220};
                                break;
                            case 3:
                                timings = new long[]{0, 150, 65, 150};
                                amplitudes = new int[]{0, strong ? 255 : 220, 0, strong ? 255 : 220};
                                break;
                            case 4:
                                timings = new long[]{0, 90, 75, 90, 75, 230};
                                amplitudes = new int[]{0, strong ? 255 : 220, 0, strong ? 255 : 220, 0, strong ? 255 : 220};
                                break;
                            default:
                                timings = new long[]{0, 85};
                                amplitudes = new int[]{0, strong ? 210 : 160};
                                break;
                        }
                        // Amplitude control needs API 26; older devices play the same timings at
                        // default strength, and -1 means no repeat.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
                        } else {
                            vibrator.vibrate(timings, -1);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        activity.keyHandler.enqueue(this.codes, soundOn);
    }
}
