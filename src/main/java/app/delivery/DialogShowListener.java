/*
 * When the dialog appears, sizes its window and hands the positive button to a ButtonClickListener
 * of mode 3 built on this listener, so the click code reaches the activity, dialog, text and
 * input.
 */
package app.delivery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public final class DialogShowListener
		implements DialogInterface.OnShowListener {
	public final com.norveza.deliveryupload.MainActivity activity;
	public final AlertDialog dialog;
	public final String text;
	public final EditText input;

	public DialogShowListener(
			com.norveza.deliveryupload.MainActivity activity,
			AlertDialog dialog,
			String text,
			EditText input
	) {
		this.activity = activity;
		this.dialog = dialog;
		this.text = text;
		this.input = input;
	}

	@Override
	public final void onShow(DialogInterface dialogInterface) {
		AlertDialog dialog = this.dialog;
		final com.norveza.deliveryupload.MainActivity main = this.activity;
		if (dialog.getWindow() != null) {
			int screenWidth = main.getResources().getDisplayMetrics().widthPixels;
			// Width is the smaller of 420dp and the screen minus 24dp: a 360dp screen gives 336dp,
			// a wide tablet is capped at 420dp.
			int maxWidth = Math.min(main.dpToPx(420), screenWidth - main.dpToPx(24));
			dialog.getWindow().setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		// Set after show, since getButton needs the shown dialog; this replaces AlertDialog's
		// default handler, which would dismiss on click.
		Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		saveButton.setOnClickListener(
				new ButtonClickListener(3, this));
	}
}
