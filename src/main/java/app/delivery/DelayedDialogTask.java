/*
 * Unless the shared cancel flag is set, saves the text and input through
 * MainActivity.saveLocation, passing an ArrivalRunnable of mode 7 that wraps this task.
 */
package app.delivery;

import android.app.AlertDialog;
import android.widget.EditText;

public final class DelayedDialogTask implements Runnable {
	public final com.norveza.deliveryupload.MainActivity activity;
	/**
	 * One-element array, so whoever scheduled this task can cancel it later by setting index 0;
	 * run checks it before doing anything.
	 */
	public final boolean[] cancelled;
	public final String text;
	public final EditText input;
	public final AlertDialog[] dialogs;
	public final ArrivalRunnable onDone;

	public DelayedDialogTask(
			com.norveza.deliveryupload.MainActivity activity,
			boolean[] cancelled,
			String text,
			EditText input,
			AlertDialog[] dialogs,
			ArrivalRunnable onDone
	) {
		this.activity = activity;
		this.cancelled = cancelled;
		this.text = text;
		this.input = input;
		this.dialogs = dialogs;
		this.onDone = onDone;
	}

	@Override
	public final void run() {
		if (cancelled[0]) {
			return;
		}
		com.norveza.deliveryupload.MainActivity activity = this.activity;
		com.norveza.deliveryupload.MainActivity.saveLocation(
				activity,
				this.text,
				this.input,
                 new ArrivalRunnable(7, this));
	}
}
