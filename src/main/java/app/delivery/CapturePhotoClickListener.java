/*
 * Handles the buttons of a photo-capture screen, one listener per button, told apart by an action
 * code. Codes 0 and 1 set the activity's active photo type to box or envelope. Code 2 takes a
 * picture of the active type into a new file and passes the result to a PhotoSavedCallback on the
 * activity's executor. Any other code finishes the screen with its result.
 */
package app.delivery;

import android.view.View;

import androidx.camera.core.ImageCapture;

import capture.PhotoSavedCallback;

import com.norveza.deliveryupload.DeliveryPhotoCaptureActivity;

import java.io.File;
import java.io.IOException;

public final class CapturePhotoClickListener
implements View.OnClickListener {
	public final int action;
	public final DeliveryPhotoCaptureActivity activity;

	public CapturePhotoClickListener(DeliveryPhotoCaptureActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		String photoType = "box";
		DeliveryPhotoCaptureActivity activity = this.activity;
		switch (this.action) {
			case 0: {
				activity.activeType = "box";
				activity.refreshUi();
				return;
			}
			case 1: {
				activity.activeType = "envelope";
				activity.refreshUi();
				return;
			}
			case 2: {
				String current = activity.activeType;
				// A capture tap is ignored while the screen is finished, while an earlier photo is
				// still saving, or before the camera is set; any active type other than envelope
				// is treated as box.
				if (!activity.finished && !activity.saving && activity.camera != null) {
					if ("envelope".equals(current)) {
						photoType = "envelope";
					}
					activity.activeType = photoType;
					// If this type is already done, only a hint naming the other photo is shown
					// and no picture is taken.
					if (!activity.needsPhoto(photoType)) {
						activity.showMessage(activity.activeType.equals("envelope") ? "\u4fe1\u5c01\u7b7e\u5b57\u7167\u7247\u5df2\u7ecf\u5b8c\u6210\uff0c\u8bf7\u62cd\u6444\u7bb1\u5b50\u7167\u7247\u3002" : "\u7bb1\u5b50\u7167\u7247\u5df2\u7ecf\u5b8c\u6210\uff0c\u8bf7\u62cd\u6444\u4fe1\u5c01\u7b7e\u5b57\u7167\u7247\u3002", activity.activeType.equals("envelope") ? "La firma del sobre ya est\u00e1 lista; tome la foto de las cajas." : "La foto de las cajas ya est\u00e1 lista; tome la firma del sobre.");
					} else {
						File file;
						try {
							file = activity.createPhotoFile(activity.activeType);
						}
						catch (IOException io) {
							activity.showMessage("\u65e0\u6cd5\u521b\u5efa\u7167\u7247\u6587\u4ef6\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u5b58\u50a8\u7a7a\u95f4\u3002", "No se pudo crear el archivo; revise el almacenamiento.");
							// Returning here leaves saving false, so the user can tap again.
							return;
						}
						// Set before takePicture, so a second tap during the save fails the saving
						// check above.
						activity.saving = true;
						activity.refreshUi();
						activity.showMessage("\u6b63\u5728\u4fdd\u5b58\u7167\u7247\u2026", "Guardando la foto\u2026");
						// Read now because the type buttons can change activeType before the
						// callback runs.
						String savedType = activity.activeType;
						ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(file).build();
						activity.camera.takePicture(options, activity.executor, new PhotoSavedCallback(activity, savedType, file, 2));
					}
				}
				return;
			}
			default: {
				activity.finishWithResult();
				return;
			}
		}
	}
}
