/*
 * Enables the button only while the radio group has a checked option; RadioGroup reports -1 when
 * the check is cleared, which disables it again.
 */
package app.delivery;

import android.widget.Button;
import android.widget.RadioGroup;

public final class RadioGroupCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final Button button;

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        boolean enabled;
        if (checkedId != -1) {
            enabled = true;
        }
        else {
            enabled = false;
        }
        this.button.setEnabled(enabled);
    }

    public RadioGroupCheckListener(Button button) {
        this.button = button;
    }
}
