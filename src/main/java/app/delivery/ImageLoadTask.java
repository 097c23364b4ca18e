/*
 * Saves a captured photo as a pending upload by trying the primary URI, then the fallback URI,
 * then a recent photo found by timestamp. Success through a URI releases that URI and deletes the
 * target file. The timestamp path deletes the target and the fallback content URI. If all fail, it
 * deletes the fallback URI and throws an IOException that wraps the timestamp error, with the last
 * URI error attached as suppressed.
 */
package app.delivery;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class ImageLoadTask implements IoRunnable {
	public final com.norveza.deliveryupload.MainActivity activity;
	public final Uri primaryUri;
	public final Uri fallbackUri;
	public final String batchLabel;
	public final String orderId;
	public final String rut;
	public final File target;
	public final long timestamp;

	public ImageLoadTask(com.norveza.deliveryupload.MainActivity activity, Uri primaryUri, Uri fallbackUri, String batchLabel, String orderId, String rut, File target, long timestamp) {
		this.activity = activity;
		this.primaryUri = primaryUri;
		this.fallbackUri = fallbackUri;
		this.batchLabel = batchLabel;
		this.orderId = orderId;
		this.rut = rut;
		this.target = target;
		this.timestamp = timestamp;
	}

	@Override
	public final void run() throws IOException {
		// A null primary leaves only the fallback, and null entries are skipped, so two null URIs
		// go straight to the timestamp lookup.
		Uri[] uris = this.primaryUri != null ? new Uri[]{this.primaryUri, this.fallbackUri} : new Uri[]{this.fallbackUri};
		IOException lastError = null;
		for (Uri uri : uris) {
			if (uri != null) {
				try {
					com.norveza.deliveryupload.MainActivity main = activity;
					com.norveza.deliveryupload.MainActivity.savePendingPhoto(main, main.readImageWithRetry(uri, batchLabel), batchLabel, orderId, rut);
					main.releasePhotoUri(uri);
					com.norveza.deliveryupload.MainActivity.deleteQuietly(target);
					return;
				} catch (IOException error) {
					// Only the latest URI failure is kept; an earlier one is overwritten.
					lastError = error;
				}
			}
		}
		// None of the URIs could be read: fall back to a photo looked up by timestamp
		try {
			com.norveza.deliveryupload.MainActivity main = activity;
			com.norveza.deliveryupload.MainActivity.savePendingPhoto(main, com.norveza.deliveryupload.MainActivity.findRecentPhoto(main, this.timestamp, batchLabel), batchLabel, orderId, rut);
			com.norveza.deliveryupload.MainActivity.deleteQuietly(target);
			main.deleteContentUri(fallbackUri);
		} catch (IOException recentError) {
			if (lastError != null) {
				recentError.addSuppressed(lastError);
			}
			activity.deleteContentUri(this.fallbackUri);
			throw new IOException("\u6ca1\u6709\u8bfb\u53d6\u5230\u53ef\u7528\u56fe\u7247\uff1a" + recentError.getMessage(), recentError);
		}
	}

}
