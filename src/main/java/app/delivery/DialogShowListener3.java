/*
 * Carries a dialog's widgets and data into its positive-button handling. Once the dialog is on
 * screen, onShow attaches a ButtonClickListener built with mode 7 and this listener, whose public
 * fields hold the radio group, two lists, two text inputs, an int and two JSON objects.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.norveza.deliveryupload.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Installed when the dialog is shown. It replaces the positive button's click handling, so the
 * click goes through ButtonClickListener. The button is null when the dialog has no positive
 * button.
 */
public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final RadioGroup group;
    public final ArrayList codes;
    public final ArrayList labels;
    public final EditText reasonInput;
    public final int position;
    public final JSONObject payload;
    public final EditText noteInput;
    public final JSONObject record;

    @Override
    public void onShow(DialogInterface dialogInterface) {
        View button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null) {
            return;
        }
        // The listener is set on the button view itself after showing, so AlertDialog's own click
        // handling, which would dismiss the dialog, no longer runs for this button.
        button.setOnClickListener(new ButtonClickListener(7, this));
    }

    /**
     * Parameters fill fields under different names: labels fills codes, holidayRules fills labels,
     * parentInput fills reasonInput, dayOfWeek fills position, cutoffMinutes fills payload,
     * selectedField fills noteInput and currentActive fills record.
     */
    public DialogShowListener3(MainActivity activity, AlertDialog alertDialog,
                        RadioGroup group, ArrayList labels, ArrayList holidayRules,
                        EditText parentInput, int dayOfWeek, JSONObject cutoffMinutes, EditText selectedField,
                        JSONObject currentActive) {
        this.activity = activity;
        this.dialog = alertDialog;
        this.group = group;
        this.codes = labels;
        this.labels = holidayRules;
        this.reasonInput = parentInput;
        this.position = dayOfWeek;
        this.payload = cutoffMinutes;
        this.noteInput = selectedField;
        this.record = currentActive;
    }
}
