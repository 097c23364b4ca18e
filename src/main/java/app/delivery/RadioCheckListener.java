/*
 * Stores a radio group's choice in a one-element shared array and then runs the given
 * ActionRunnable. Code that holds the same array sees the new choice by the time the callback
 * runs.
 */
package app.delivery;

import android.widget.RadioGroup;

import delivery.tasks.ActionRunnable;

public final class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final int[] result;
    public final ActionRunnable callback;

    public RadioCheckListener(int[] result, ActionRunnable callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // 1 when the option with id 30001 is checked, otherwise 0
        int selected = checkedId == 30001 ? 1 : 0;
        this.result[0] = selected;
        // The array is written before the callback runs, so the callback sees the new value.
        this.callback.run();
    }
}
