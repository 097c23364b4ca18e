/*
 * Click listener with two behaviours chosen by mode. Mode 0 offers shelf letters A–Z in a choice
 * dialog, handing the input, button and callback on to a ZoomController that then offers levels
 * 1–6. Every other mode confirms a pending entry: it vibrates, dismisses the dialog held in a
 * one-element array, copies the tax number and shelf position into the activity's fields, and then
 * opens the tax lookup and the location dialog.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;


/**
 * The meaning of first, second and third depends on mode. Mode 0 expects an EditText, a Button and
 * a Runnable. Any other mode expects a one-element AlertDialog array, a PendingLocation and a
 * PendingLocation. A mismatch fails with a ClassCastException only when the view is clicked.
 */
public final class ShelfPickerListener implements android.view.View.OnClickListener {
    public final int mode;

    public final MainActivity activity;

    public final Object first;

    public final Object second;

    public final Object third;

    public ShelfPickerListener(MainActivity activity, Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                String[] letters = new String[26];
                // Shelf letters A-Z
                for (int i = 0; i < 26; i++) {
                    // 65 is 'A', so i from 0 to 25 yields "A" through "Z".
                    letters[i] = String.valueOf((char) (i + 65));
                }
                activity.showChoiceDialog(activity.pickLocalizedText("选择货架字母", "Seleccione letra"), letters, 4, new ZoomController(this.activity, (EditText) this.first, (Button) this.second, (Runnable) this.third));
                return;
            default:
                activity.vibrateSuccess();
                // The dialog is read from the array only at click time, so the slot can be filled
                // after the listener is built; a null slot means there is nothing to dismiss.
                Dialog dialog = ((AlertDialog[])this.first)[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                TextView textView = this.activity.firstInput;
                // second supplies the tax number, while third supplies only the shelf position.
                PendingLocation entry = (PendingLocation)this.second;
                if (textView != null) {
                    textView.setText(entry.taxNo);
                }
                TextView taxNumberText = this.activity.taxNumberText;
                if (taxNumberText != null) {
                    taxNumberText.setText(entry.taxNo);
                }
                TextView locationInput = this.activity.locationInput;
                if (locationInput != null) {
                    locationInput.setText(((PendingLocation)this.third).shelfPosition);
                }
                // The tax lookup is shown before the location dialog opens for the same tax
                // number.
                this.activity.showTaxLookup(entry.taxNo);
                activity.showLocationDialog(entry.taxNo);
                return;
        }
    }
}
