/*
 * Runnable whose run does one of three jobs picked by mode, casting activity to the type that job
 * needs. Mode 0 uploads pending photos through DeliveryUploader. For each uploaded item whose key
 * matches the saved active order, it marks that photo uploaded, adds a timeline event, saves, and
 * posts a SyncRunnable to the main handler, then reports the counts. Mode 1 refreshes the
 * MainActivity screen by stage. Any other mode sets the scan activity's status text and color.
 */
package app.delivery;

import android.app.Activity;
import android.widget.TextView;

import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.DeliveryPhotoSyncJobService;
import com.norveza.deliveryupload.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class ActionTask implements Runnable {
	public final int mode;
	public final Activity activity;
	/**
	 * Meaning depends on the branch: in mode 0, whether to announce that nothing was pending; in
	 * mode 1, whether to show the completion message and leave; otherwise, whether the scanner is
	 * ready.
	 */
	public final boolean showMessage;

	public ActionTask(Activity activity, boolean showMessage, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.showMessage = showMessage;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				MainActivity main = (MainActivity) this.activity;
				PageState state = DeliveryUploader.uploadPendingPhotos(main);
				Iterator<PendingUpload> it = state.pages.iterator();
				while (it.hasNext()) {
					PendingUpload item = it.next();
					String key = item.note;

					// Key format: delivery-check-photo|mode|[batchKey|]orderId|rut|kind
					String[] parts = (key == null ? "" : key.trim()).split("\\|", -1);
					// The -1 limit keeps trailing empty fields. Six or more fields means a batch
					// key is present: [delivery-check-photo, shipping, B1, 42, 11-1, envelope]
					// gives batchKey B1, orderId 42, rut 11-1 and kind envelope. Any mode but
					// shipping counts as delivery, and any kind but envelope counts as box.
					if (parts.length >= 4 && "delivery-check-photo".equals(parts[0])) {
						final String modePart = parts[1];
						String workflowMode = "shipping".equals(modePart) ? "shipping" : "delivery";
						boolean hasBatch = parts.length >= 6;
						final String batchKey = hasBatch ? parts[2] : "";
						final String orderId = hasBatch ? parts[3] : parts[2];
						final String rut = hasBatch ? parts[4] : parts[3];
						final String photoKind = "envelope".equals(parts.length >= 6 ? parts[5] : parts[parts.length - 1]) ? "envelope" : "box";
						// Load and save name the item's mode, so the screen's currentMode is not
						// touched, and a failure on one item does not stop the rest.
						try {
							JSONObject state2 = main.loadDeliveryState(workflowMode);
							JSONObject order = state2.optJSONObject("active");
							// An item changes state only if orderId, rut, the batch key (when
							// given) and matchesActiveBatch all agree with the saved active order;
							// otherwise it is skipped silently.
							if (order == null || !orderId.equals(order.optString("orderId", "")) || !rut.equals(order.optString("rut", ""))) continue;
							if (batchKey.length() > 0 && !batchKey.equals(order.optString("batchKey", ""))) continue;
							if (!MainActivity.matchesActiveBatch(order, parts)) continue;
							order.put("envelope".equals(photoKind) ? "envelopePhotoUploaded" : "boxPhotoUploaded", true);
							order.put(MainActivity.pendingKeyFor(photoKind), false);
							order.put("deliveryOperator", main.getOperatorName());
							main.appendTimelineEvent("envelope".equals(photoKind) ? "envelope-photo-uploaded" : "box-photo-uploaded", "\u7167\u7247\u4e0a\u4f20\u6210\u529f", order);
							// Becomes true only once both box and envelope are recorded, so the
							// first of the two photos leaves it false.
							boolean allPhotosUploaded = MainActivity.isPhotoUploaded("box", order) && MainActivity.isPhotoUploaded("envelope", order);
							order.put("photoUploaded", allPhotosUploaded);
							order.put("photoUploadedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date()));
							order.put("photoPending", MainActivity.isBoxOrEnvelope(order));
							// A missing count gives 0+1=1, and the max keeps a stored negative
							// count from producing less than 1.
							order.put("photoCount", Math.max(1, order.optInt("photoCount", 0) + 1));
							DeliveryScanner.copyPhotoFlags(order);
							order.put("updatedAt", System.currentTimeMillis());
							main.saveDeliveries(workflowMode, state2);
							main.onActiveOrderUpdated(order);
							main.cancelled = false;
							boolean syncSucceeded = order.optBoolean("photoUploaded", false);
							main.mainHandler.post(new SyncRunnable(main, syncSucceeded, photoKind, workflowMode));
						} catch (Exception exception) {
							main.showMessage(main.pickLocalizedText("\u7167\u7247\u72b6\u6001\u4fdd\u5b58\u5931\u8d25\uff1a", "No se pudo guardar el estado de la foto: ") + exception.getMessage());
						}
					}
				}
				// maxPages 0 means nothing was pending; the message needs showMessage, but a
				// refresh is posted in both branches.
				if (state.maxPages == 0) {
					if (this.showMessage) {
						main.showMessage(main.pickLocalizedText("\u6ca1\u6709\u5f85\u4e0a\u4f20\u56fe\u7247\u3002", "No hay fotos pendientes."));
					}
					main.postRefresh();
				} else {
					if (state.current > 0) {
						main.showMessage(main.pickLocalizedText("\u5df2\u540c\u6b65 ", "Sincronizadas ") + state.current + main.pickLocalizedText(" \u5f20\u56fe\u7247\u3002", " fotos."));
					}
					// A background sync job is queued only when state.complete is true; the retry
					// message with lastError shows either way.
					if (state.total > 0) {
						if (state.complete) {
							DeliveryPhotoSyncJobService.enqueueSync(main);
						}
						main.showMessage(main.pickLocalizedText("\u6709 ", "Hay ") + state.total + main.pickLocalizedText(" \u5f20\u56fe\u7247\u5f85\u91cd\u8bd5\uff1a", " fotos para reintentar: ") + state.lastError);
					}
					main.postRefresh();
				}
				break;
			case 1:
				MainActivity screen = (MainActivity) activity;
				if (!screen.isFinishing()) {
					int currentStage = screen.stage;
					// Stage 3 rerenders and, with showMessage, announces completion and returns to
					// the main module; stage 0 updates the summary; other stages do nothing.
					if (currentStage == 3) {
						screen.renderActiveOrder();
						if (showMessage) {
							screen.showMessage(screen.pickLocalizedText("\u4e24\u5f20\u7167\u7247\u5df2\u4e0a\u4f20\uff0c\u914d\u9001\u5df2\u81ea\u52a8\u5b8c\u6210\u3002", "Ambas fotos subidas; entrega completada autom\u00e1ticamente."));
							screen.returnToMainModule();
						}
					} else if (currentStage == 0) {
						screen.updateSummary();
					}
				}
				break;
			default:
				DeliveryCheckScanActivity scanActivity = (DeliveryCheckScanActivity) activity;
				TextView prompt = scanActivity.statusView;
				if (prompt != null) {
					boolean isNextReady = showMessage;
					prompt.setText(isNextReady ? scanActivity.pickLocalizedText("\u8fde\u7eed\u626b\u63cf\uff1a\u5c31\u7eea\uff0c\u53ef\u7ee7\u7eed\u626b\u4e0b\u4e00\u7bb1", "Escaneo continuo: listo para la siguiente caja") : scanActivity.pickLocalizedText("\u6b63\u5728\u786e\u8ba4\u4e8c\u7ef4\u7801\u2026", "Confirmando el c\u00f3digo QR..."));
					scanActivity.statusView.setTextColor(isNextReady ? -7934036 : -11930);
					break;
				}
				break;
		}
	}
}
