/*
 * Shows the seek bar's current value in a label, formatted by the activity, each time progress
 * changes.
 */
package app.delivery;

import android.widget.SeekBar;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;


public final class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final TextView label;

    public ProgressChangeListener(MainActivity mainActivity, TextView textView) {
        this.activity = mainActivity;
        this.label = textView;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs for user drags and for programmatic changes alike, since fromUser is ignored.
        String text = this.activity.formatSeekValue(progress);
        this.label.setText(text);
    }

    /**
     * Touch start and stop need no handling.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
