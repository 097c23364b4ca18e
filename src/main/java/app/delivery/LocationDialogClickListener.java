/*
 * Handles the two location dialog buttons of its owner. Mode 0 checks the typed location and turns
 * continuous mode on with it, and any other mode clears continuous mode with an empty string. In
 * both cases the dialog is dismissed only after setContinuousMode returns.
 */
package app.delivery;

import android.view.View;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.util.Locale;

public final class LocationDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final LocationDialogShowListener owner;

    public LocationDialogClickListener(LocationDialogShowListener locationDialogShowListener, int i) {
        this.mode = i;
        this.owner = locationDialogShowListener;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        LocationDialogShowListener locationDialogShowListener;
        switch (this.mode) {
            case 0:
                locationDialogShowListener = this.owner;
                // The input is trimmed and uppercased with Locale.ROOT, so the result does not
                // depend on the device locale. For example, "  a12 " becomes "A12".
                String trim = locationDialogShowListener.editText.getText().toString().trim().toUpperCase(Locale.ROOT);
                if (trim.length() == 0) {
                    TextView textView = locationDialogShowListener.editText;
                    MainActivity mainActivity = locationDialogShowListener.activity;
                    textView.setError(mainActivity.pickLocalizedText("请输入固定货位", "Ingrese una ubicación"));
                    // Returning without dismiss keeps the dialog open with the error shown on the
                    // field.
                    return;
                } else {
                    MainActivity.setContinuousMode(locationDialogShowListener.activity, trim);
                    locationDialogShowListener.dialog.dismiss();
                    return;
                }
            default:
                locationDialogShowListener = this.owner;
                MainActivity.setContinuousMode(locationDialogShowListener.activity, "");
                locationDialogShowListener.dialog.dismiss();
                return;
        }
    }
}
