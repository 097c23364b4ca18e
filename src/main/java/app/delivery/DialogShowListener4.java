package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.RadioGroup;

import com.norveza.deliveryupload.MainActivity;

public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    public final int variant;
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final Object radioGroup;
    public final Object payload;
    public final Object context;

    /**
     * The arguments shift one place: payload is stored in radioGroup, context in payload, and
     * state in context.
     */
    public DialogShowListener4(MainActivity activity, AlertDialog dialog, Object payload, Object context, Object state, int variant) {
        this.variant = variant;
        this.activity = activity;
        this.dialog = dialog;
        this.radioGroup = payload;
        this.payload = context;
        this.context = state;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Listeners are attached here because getButton returns the dialog's buttons only once it
        // is shown. A custom click listener also stops the button from closing the dialog by
        // itself.
        switch (variant) {
            case 0: {
            // Confirm stays disabled until the radio group listener acts on it.
            Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setEnabled(false);
            ((RadioGroup) radioGroup).setOnCheckedChangeListener(new RadioGroupCheckListener(confirm));
            confirm.setOnClickListener(new ButtonClickListener(1, this));
                return;
            }
            default: {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(4, this));
            }
        }
    }
}
