/*
 * Stores the settings dialog's widgets and, once the dialog is shown, binds four buttons to
 * SettingsButtonListener. The positive button gets action 0 (save), and the feedback-test,
 * connection-test and clear buttons get actions 1, 2 and 3. Every listener gets this object and
 * reads the spinners, fields, switches and seek bar from it when clicked, so the values saved are
 * those on screen at click time. The binding is done in onShow because AlertDialog's positive
 * button is only available after the dialog is shown. Setting a listener on it directly replaces
 * the dialog's own handler, which would close the dialog on any press, so the save action
 * dismisses it itself.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.norveza.deliveryupload.MainActivity;

public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {

    public final EditText uploadPasswordField;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Spinner languageSpinner;
    public final Spinner scanModeSpinner;
    public final Spinner customerCheckSpinner;
    public final Spinner roleSpinner;
    public final Spinner crewSpinner;
    public final EditText serverUrlField;
    public final Spinner vibrationSpinner;
    public final Switch scanSoundSwitch;
    public final Switch spanishVoiceSwitch;
    public final SeekBar volumeSeekBar;
    public final Button feedbackTestButton;
    public final Button connectionTestButton;
    public final Button clearButton;

    public SettingsDialogShowListener(MainActivity activity, AlertDialog dialog, Spinner languageSpinner, Spinner scanModeSpinner, Spinner customerCheckSpinner, Spinner roleSpinner, Spinner crewSpinner, EditText serverUrlField, EditText uploadPasswordField, Spinner vibrationSpinner, Switch soundSwitch, Switch voiceSwitch, SeekBar volumeSeekBar, Button feedbackTestButton, Button connectionTestButton, Button clearButton) {
        this.activity = activity;
        this.dialog = dialog;
        this.languageSpinner = languageSpinner;
        this.scanModeSpinner = scanModeSpinner;
        this.customerCheckSpinner = customerCheckSpinner;
        this.roleSpinner = roleSpinner;
        this.crewSpinner = crewSpinner;
        this.serverUrlField = serverUrlField;
        this.uploadPasswordField = uploadPasswordField;
        this.vibrationSpinner = vibrationSpinner;
        this.scanSoundSwitch = soundSwitch;
        this.spanishVoiceSwitch = voiceSwitch;
        this.volumeSeekBar = volumeSeekBar;
        this.feedbackTestButton = feedbackTestButton;
        this.connectionTestButton = connectionTestButton;
        this.clearButton = clearButton;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // No null check here, unlike the check-scan listener: this assumes the dialog was built
        // with a positive button.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SettingsButtonListener(this, 0));
        this.feedbackTestButton.setOnClickListener(new SettingsButtonListener(this, 1));
        this.connectionTestButton.setOnClickListener(new SettingsButtonListener(this, 2));
        this.clearButton.setOnClickListener(new SettingsButtonListener(this, 3));
    }
}
