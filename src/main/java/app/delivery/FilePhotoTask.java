/*
 * Holds the context of a level picker opened for one shelf letter. When a level is chosen, it
 * fills in the position field and its button, then runs the optional follow-up.
 */
package app.delivery;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norveza.deliveryupload.MainActivity;

/**
 * The level picked after a shelf letter: writes "letter-level" into the position input and its
 * button, then runs the follow-up (a save, or nothing).
 */
public final class FilePhotoTask implements LevelPickerCallback {
    public final MainActivity activity;
    public final EditText input;
    public final Button button;
    public final String letter;
    public final Runnable onPicked;

    public FilePhotoTask(MainActivity activity, EditText input, Button button, String letter, Runnable onPicked) {
        this.activity = activity;
        this.input = input;
        this.button = button;
        this.letter = letter;
        this.onPicked = onPicked;
    }

    @Override
    public final void showLevelPicker(String level) {
        // The position joins the stored letter and the picked level with a hyphen: letter "B" and
        // level "3" give "B-3".
        String position = letter + "-" + level;
        input.setText(position);
        // The field is made visible even if it was hidden, and the cursor goes after the last
        // character so further typing appends.
        input.setVisibility(View.VISIBLE);
        input.setSelection(input.length());
        button.setText(position);
        // With a null follow-up only the field and the button change.
        if (onPicked != null) {
            onPicked.run();
        }
    }
}
