/*
 * Re-renders the sticker location list into the layout on each text change, using the current text
 * as the filter query; the before and after callbacks do nothing.
 */
package app.delivery;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class FilterTextWatcher implements TextWatcher {
	public final com.norveza.deliveryupload.MainActivity activity;
	public final LinearLayout layout;
	public final ArrayList list;
	public final AlertDialog[] dialogs;

	public FilterTextWatcher(
			com.norveza.deliveryupload.MainActivity activity,
			LinearLayout layout,
			ArrayList list,
			AlertDialog[] dialogs
	) {
		this.activity = activity;
		this.layout = layout;
		this.list = list;
		this.dialogs = dialogs;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count,
										int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// A null CharSequence becomes an empty query, so renderStickerLocations never receives
		// null.
		String query = s == null ? "" : s.toString();
		com.norveza.deliveryupload.MainActivity main = this.activity;
		LinearLayout layout = this.layout;
		AlertDialog[] alertDialogArr = this.dialogs;
		// The dialogs array is passed by reference, so the renderer sees a dialog stored in it
		// after this watcher was built.
		main.renderStickerLocations(layout, this.list, query, alertDialogArr);
	}
}
