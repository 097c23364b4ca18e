/*
 * Runs one of many short tasks, chosen by the integer kind, by casting owner and payload to the
 * types that branch expects. Job-service branches do blocking work (uploading check events or
 * photos, or syncing sticker locations) and must end with jobFinished on the same JobParameters.
 * Activity branches apply a finished background result to the screen: they bind a camera, show
 * status text, update delivery entries, open an address-choice dialog, start the package
 * installer, or queue a voice tone. Many branches must clear a busy flag on the activity, such as
 * loadingAddresses, loadingTransportOptions, savingPhotos or batchInFlight, so that the next
 * request can start.
 */
package delivery.tasks;

import app.delivery.BackgroundTask;
import app.delivery.BackgroundTask2;
import app.delivery.CachedUploadResponse;
import app.delivery.CheckScanDialogShowListener;
import app.delivery.DeliveryCheckTask;
import app.delivery.DeliveryDatabase;
import app.delivery.DeliveryUploader;
import app.delivery.DialogDismissListener;
import app.delivery.DialogDismissListener2;
import app.delivery.DialogShowListener3;
import app.delivery.LocationTask;
import app.delivery.LocationUpdateListener;
import app.delivery.MiscUtils;
import app.delivery.PageState;
import app.delivery.PhotoUploadTask;
import app.delivery.SpanishVoicePlayer;
import app.delivery.StickerLoader;
import app.delivery.StickerLocationDb;
import app.delivery.SyncRunnable;
import app.delivery.SyncTask;
import app.delivery.ImageFrame;
import app.delivery.TimedEntry;
import app.delivery.ToneRequest;
import app.delivery.UpdateChecker;
import app.delivery.IoRunnable;

import android.app.AlertDialog;
import android.app.job.JobParameters;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;


import callbacks.LocationCallback;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;
import com.norveza.deliveryupload.DeliveryCheckEventSyncJobService;
import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.DeliveryPhotoCaptureActivity;
import com.norveza.deliveryupload.DeliveryPhotoSyncJobService;
import com.norveza.deliveryupload.LocalFileProvider;
import com.norveza.deliveryupload.MainActivity;
import com.norveza.deliveryupload.StickerScanActivity;
import com.norveza.deliveryupload.StickerSyncJobService;



import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A {@link Runnable} that executes one of several actions, selected by
 * {@link #kind}.
 */
public final class ActionRunnable implements Runnable {

    /** Fixed action identity, assigned at construction. */
    public final int kind;

    /** Object the action works on. */
    public final Object owner;

    /** Input of the action. */
    public final Object payload;

    /**
     * @param kind      identity of the action
     * @param payload   input of the action
     * @param owner     object the action works on
     */
    public ActionRunnable(int kind, Object payload, Object owner) {
        // Nothing checks that kind matches the runtime types of owner and payload; a mismatch
        // shows up only later, as a ClassCastException inside run().
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        // Every listed case returns after its work, so no case falls through; any kind not listed,
        // including zero or a negative value, runs the sticker-location sync in default.
        switch (kind) {
            case 1: {
                // In this branch owner is the check-event job service and payload is the
                // JobParameters that must be handed back to jobFinished.
                final DeliveryCheckEventSyncJobService service = (DeliveryCheckEventSyncJobService) owner;
                final Context appContext = service.getApplicationContext();

                // Becomes the reschedule flag for jobFinished; it starts false, so a run with no
                // ready events, or with only successful uploads, finishes without asking for a
                // retry.
                final boolean[] need = new boolean[]{false};
                // The database is opened for this run only and closed in the finally block, even
                // if the query or a delete throws.
                final DeliveryDatabase deliveryDb = new DeliveryDatabase(appContext, 0);
                try {
                    // Only events the database considers ready at the current time are fetched;
                    // the rest stay stored for a later run.
                    ArrayList<CachedUploadResponse> pendingDeliveryCheckEvents = deliveryDb.queryReadyCheckEvents(System.currentTimeMillis());

                    for (CachedUploadResponse event : pendingDeliveryCheckEvents) {
                        try {
                            DeliveryUploader.postDailyDeliveryImage(appContext, new JSONObject(event.payload));
                            // The event is deleted only after the post returns normally, so an
                            // event whose upload threw stays in the database.
                            deliveryDb.deleteCheckEvent(event.taskKey, event.eventId);
                        } catch (Exception e) {
                            // The failure is recorded against the event and the loop moves on, so
                            // one bad event does not stop the others from being tried.
                            deliveryDb.markCheckEventFailed(event, e.getMessage());
                            // Example: with one auth failure and one other failure, the flag ends
                            // true; if every failure is an auth failure, it stays false and the
                            // job is not rescheduled.
                            need[0] |= !DeliveryUploader.isAuthFailure(e);
                            String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                        }
                    }
                } finally {
                    deliveryDb.close();
                }
                // Called after the database is closed; the flag computed in the loop decides
                // whether the system retries the job.
                service.jobFinished((JobParameters) payload, need[0]);
                return;
            } case 2: {
                try {
                    // Owner is the check task whose activity receives the batch; payload is the
                    // list of entries to apply.
                    DeliveryCheckScanActivity.applyEntries(((DeliveryCheckTask) owner).activity, (ArrayList) payload);
                } finally {
                    ((DeliveryCheckTask) owner).activity.batchInFlight = false;
                    // A rerun requested while this batch was running is served by posting
                    // drainTask to the main handler, not by running it inline.
                    if (((DeliveryCheckTask) owner).activity.rerunRequested) {
                        ((DeliveryCheckTask) owner).activity.mainHandler.post(((DeliveryCheckTask) owner).activity.drainTask);
                    }
                }
                return;
            } case 3: {
                DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) owner;
                try {
                    // get() waits for the provider future; a failure there or in bindCamera is
                    // caught and shown as status text, not thrown.
                    ProcessCameraProvider provider = (ProcessCameraProvider) ((ListenableFuture) payload).get();
                    // The provider is stored before binding, so the activity keeps it even if
                    // binding then fails.
                    activity.cameraProvider = provider;
                    DeliveryCheckScanActivity.bindCamera(activity, provider);
                } catch (Exception e) {
                    activity.showStatus(activity.pickLocalizedText("\u76f8\u673a\u6253\u5f00\u5931\u8d25\uff1a", "No se pudo abrir la c\u00e1mara: ") + activity.describeError(e));
                }
                return;
            } case 4: {
                final JSONObject result = (JSONObject) payload;
                DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) owner;
                // A result for an outdated request restarts the scan.
                if (!DeliveryCheckScanActivity.requestKeyOf(activity, result).equals(activity.currentRequestKey)) {
                    // Pending poll callbacks are removed before the reset so that a queued poll
                    // cannot run against the reset scan.
                    activity.mainHandler.removeCallbacks(activity.pollRunnable);
                    activity.resetScan();
                    return;
                }
                // The result is applied first and the summary is rebuilt from the same result
                // afterwards.
                DeliveryCheckScanActivity.applyResult(activity, result);
                DeliveryCheckScanActivity.updateSummary(activity, result);
                return;
            } case 5: {
                // A result without ok=true skips everything below except clearing
                // loadingAddresses.
                if (((JSONObject) payload).optBoolean("ok", false)) {
                    // When the task flag is set and the server reports a saved default, the stored
                    // active entry is updated directly and no dialog is shown.
                    if (((BackgroundTask) owner).flag && ((JSONObject) payload).optBoolean("defaultSaved", false)) {
                        BackgroundTask task = (BackgroundTask) owner;
                        DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) task.target;
                        JSONObject delivery = (JSONObject) task.payload;
                        JSONObject confirmResult = (JSONObject) payload;
                        if (activity.deliveryCheckMode == "shipping") {
                            String route = confirmResult.optString("route", "").trim();
                            String depotName = confirmResult.optString("depotName", "").trim();
                            String address = confirmResult.optString("selectedAddress", "").trim();
                            // At least one of route, depot name or address must be non-empty,
                            // otherwise the stored entry is left untouched.
                            if (route.length() != 0 || depotName.length() != 0 || address.length() != 0) {
                                JSONObject active = activity.loadState();
                                JSONObject item = active.optJSONObject("active");
                                // The update applies only when the active entry's rut, trimmed,
                                // equals the delivery's rut, trimmed; a missing active entry also
                                // skips it.
                                if (item != null && delivery.optString("rut", "").trim().equals(item.optString("rut", "").trim())) {
                                    try {
                                        // A manual override, whether a flag or a non-empty
                                        // override text, keeps the server address and address
                                        // source from replacing what the entry holds.
                                        boolean override = item.optBoolean("transportAddressOverrideSet", false) || item.optString("transportAddressOverride", "").trim().length() > 0;
                                        if (route.length() > 0) item.put("transportRoute", route);
                                        if (depotName.length() > 0) {
                                            item.put("transportDepotName", depotName);
                                            String source = confirmResult.optString("selectedSource", "").trim();
                                            // When the server names no source, the depot source
                                            // falls back to "history".
                                            item.put("transportDepotSource", source.length() > 0 ? source : "history");
                                        }
                                        if (address.length() > 0 && !override) item.put("transportAddress", address);
                                        // Locked follows the address the entry holds after the
                                        // update, so an entry that already had an address stays
                                        // locked even when the server sent none.
                                        item.put("transportAddressLocked", item.optString("transportAddress", "").trim().length() > 0);
                                        item.put("transportAddressRequired", true);
                                        // Example: with no override and an empty server address,
                                        // the source is set to the empty string; with an address
                                        // it becomes "transport-depot-default".
                                        if (!override) item.put("transportAddressSource", address.length() > 0 ? "transport-depot-default" : "");
                                        item.put("updatedAt", System.currentTimeMillis());
                                        // The entry is persisted, the screen refreshed, and then a
                                        // new JSONObject parsed from the entry's text is saved as
                                        // a check event; any JSON failure in this block is
                                        // swallowed.
                                        activity.persistState(active);
                                        activity.refreshState(active);
                                        activity.saveCheckEvent(new JSONObject(item.toString()));
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        ((DeliveryCheckScanActivity) ((BackgroundTask) owner).target).loadingAddresses = false;
                        // loadingAddresses is cleared just before this return, whether or not the
                        // stored entry was changed.
                        return;
                    }
                    BackgroundTask task = (BackgroundTask) owner;
                    DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) task.target;
                    JSONObject delivery = (JSONObject) task.payload;
                    JSONObject result = (JSONObject) payload;
                    // Builds the dialog choices from the server options, skipping null options,
                    // empty addresses and addresses already listed.
                    JSONArray options = result.optJSONArray("options");
                    ArrayList<String> addresses = new ArrayList<String>();
                    ArrayList<String> itemsRaw = new ArrayList<String>();
                    if (options != null) {
                        for (int i = 0; i < options.length(); i++) {
                            JSONObject option = options.optJSONObject(i);
                            if (option == null) continue;
                            String address = option.optString("address", "").trim();
                            if (address.length() == 0 || addresses.contains(address)) continue;
                            // A JSON array's text is longer than two characters only when it has
                            // elements, so "[]" adds nothing; ["Lima","Cusco"] gives the label
                            // address, a newline, then Lima,Cusco.
                            String cities = option.optJSONArray("cities") == null ? "" : option.optJSONArray("cities").toString();
                            String label = cities.length() > 2 ? MiscUtils.newBuilderWith(address, "\n").append(cities.replace("[", "").replace("]", "").replace("\"", "")).toString() : address;
                            addresses.add(address);
                            itemsRaw.add(label);
                        }
                    }
                    // The custom-address option is appended last, so its index equals
                    // addresses.size() and itemsRaw always holds one more item than addresses.
                    itemsRaw.add(activity.pickLocalizedText("\u81ea\u5b9a\u4e49\u5730\u5740\u2026", "Direcci\u00f3n personalizada\u2026"));
                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), 0);
                    TextView hint = new TextView(activity);
                    hint.setText(activity.pickLocalizedText("\u7b2c\u4e00\u6b21\u914d\u9001\u8fd9\u4e2a\u6258\u8fd0\u90e8\uff0c\u8bf7\u9009\u62e9\u5730\u5740\u3002\u4fdd\u5b58\u540e\u670d\u52a1\u5668\u53ea\u4fdd\u7559\u8fd9\u4e2a\u5730\u5740\uff0c\u4ee5\u540e\u81ea\u52a8\u9ed8\u8ba4\u4f7f\u7528\u3002",
                            "Primera entrega con este transporte: elija una direcci\u00f3n. El servidor conservar\u00e1 solo esta direcci\u00f3n y la usar\u00e1 despu\u00e9s."));
                    hint.setTextColor(0xff5b6b82);
                    hint.setTextSize(14);
                    box.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    RadioGroup choices = new RadioGroup(activity);
                    choices.setOrientation(RadioGroup.VERTICAL);
                    final ArrayList<Integer> choiceIds = new ArrayList<Integer>();
                    String selected = result.optString("selectedAddress", "").trim();
                    int preselected = -1;
                    for (int i = 0; i < itemsRaw.size(); i++) {
                        RadioButton radio = new RadioButton(activity);
                        // Ids are 20000 plus the position, so choiceIds keeps the same order as
                        // itemsRaw and addresses.
                        radio.setId(20000 + i);
                        radio.setText(itemsRaw.get(i));
                        radio.setTextColor(0xff0b1f33);
                        radio.setTextSize(15);
                        radio.setPadding(activity.dp(4), activity.dp(7), activity.dp(4), activity.dp(7));
                        choices.addView(radio, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        choiceIds.add(radio.getId());
                        // Only the first address equal to the server's selectedAddress is
                        // preselected; the custom option is never preselected because its index is
                        // not below addresses.size().
                        if (i < addresses.size() && preselected < 0 && selected.equals(addresses.get(i))) {
                            preselected = radio.getId();
                        }
                    }
                    // preselected stays -1 when nothing matched, and any match is at least 20000,
                    // so the check separates the two.
                    if (preselected > 0) choices.check(preselected);
                    box.addView(choices, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final EditText customAddress = new EditText(activity);
                    customAddress.setHint(activity.pickLocalizedText("\u81ea\u5b9a\u4e49\u6258\u8fd0\u5730\u5740\uff08\u9009\u62e9\u81ea\u5b9a\u4e49\u65f6\u586b\u5199\uff09", "Direcci\u00f3n personalizada (si elige personalizada)"));
                    customAddress.setSingleLine(false);
                    customAddress.setMinLines(2);
                    customAddress.setGravity(Gravity.START | Gravity.TOP);
                    customAddress.setTextColor(0xff0b1f33);
                    customAddress.setHintTextColor(0xff5b6b82);
                    customAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    box.addView(customAddress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    final EditText depotName = new EditText(activity);
                    depotName.setHint(activity.pickLocalizedText("\u6258\u8fd0\u90e8\u540d\u79f0\uff08\u8bc6\u522b\u4e0d\u5230\u65f6\u586b\u5199\uff09", "Nombre del transporte (si falta)"));
                    depotName.setSingleLine(true);
                    // The depot-name field starts with the server's name, or empty when there is
                    // none.
                    depotName.setText(result.optString("depotName", ""));
                    depotName.setTextColor(0xff0b1f33);
                    depotName.setHintTextColor(0xff5b6b82);
                    box.addView(depotName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // Both buttons are created with no click listener; the show listener set below
                    // receives the dialog, the radio group, the ids, the addresses, both fields,
                    // the result and the delivery.
                    final AlertDialog addressDialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.pickLocalizedText("\u9009\u62e9\u6258\u8fd0\u90e8\u5730\u5740", "Elegir direcci\u00f3n de transporte"))
                            .setView(box)
                            .setNegativeButton(activity.pickLocalizedText("\u7a0d\u540e\u9009\u62e9", "M\u00e1s tarde"), null)
                            .setPositiveButton(activity.pickLocalizedText("\u4fdd\u5b58\u5e76\u540c\u6b65", "Guardar y sincronizar"), null)
                            .create();
                    addressDialog.setOnShowListener(new CheckScanDialogShowListener(activity, addressDialog, choices, choiceIds, addresses, customAddress, result, depotName, delivery));
                    // In the dialog path loadingAddresses is not cleared by this method.
                    addressDialog.setOnDismissListener(new DialogDismissListener2(0, activity));
                    addressDialog.show();
                    return;
                }
                ((DeliveryCheckScanActivity) ((BackgroundTask) owner).target).loadingAddresses = false;
                return;
            } case 6: {
                ((DeliveryCheckScanActivity) ((BackgroundTask) owner).target).loadingAddresses = false;
                ((DeliveryCheckScanActivity) ((BackgroundTask) owner).target).showStatus(((DeliveryCheckScanActivity) ((BackgroundTask) owner).target).pickLocalizedText("\u8bfb\u53d6\u6258\u8fd0\u90e8\u5730\u5740\u5931\u8d25\uff1a", "No se pudieron leer las direcciones: ") + ((DeliveryCheckScanActivity) ((BackgroundTask) owner).target).describeError((Exception) payload));
                // The failure path clears the loading flag before showing the error text built by
                // describeError.
                return;
            } case 7: {
                final TextView hint = ((DeliveryCheckScanActivity) owner).statusText;
                // The status view may be null, in which case the text is dropped.
                if (hint != null) hint.setText((String) payload);
                return;
            } case 8: {
                DeliveryPhotoCaptureActivity activity = (DeliveryPhotoCaptureActivity) owner;
                // An activity that is already finishing, or marked finished, gets no camera
                // binding.
                if (activity.finished || activity.isFinishing()) return;
                try {
                    activity.cameraProvider = (ProcessCameraProvider) ((ListenableFuture) payload).get();
                    Preview preview = new Preview.Builder().build();
                    preview.setSurfaceProvider(activity.previewView.getSurfaceProvider());
                    ImageCapture.Builder captureBuilder = new ImageCapture.Builder();
                    // The capture use case is built for low latency and stored on the activity as
                    // camera.
                    captureBuilder.setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
                    activity.camera = captureBuilder.build();
                    // All earlier use cases are unbound first, then the preview and capture are
                    // bound to the back camera for the activity's lifecycle.
                    activity.cameraProvider.unbindAll();
                    activity.cameraProvider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, activity.camera);
                    activity.refreshUi();
                    // The message text depends on whether the active photo type is "envelope".
                    activity.showMessage(activity.activeType.equals("envelope") ? "相机已打开，请拍摄信封签字照片。" : "相机已打开，请拍摄箱子照片。", activity.activeType.equals("envelope") ? "Cámara lista; tome la foto de firma del sobre." : "Cámara lista; tome la foto de las cajas.");
                } catch (Exception ex) {
                    // On any failure the capture reference is cleared before refreshing, so the UI
                    // reflects that no camera is available.
                    activity.camera = null;
                    activity.refreshUi();
                    activity.showMessage("相机打开失败，请返回重试。", "No se pudo abrir la cámara; vuelva a intentarlo.");
                }
                return;
            } case 9: {
                DeliveryPhotoSyncJobService service = (DeliveryPhotoSyncJobService) owner;
                // The pending-photo upload runs on the calling thread; its complete field is
                // passed as the reschedule flag of jobFinished.
                PageState result = DeliveryUploader.uploadPendingPhotos(service.getApplicationContext());
                service.jobFinished((JobParameters) payload, result.complete);
                return;
            } case 10: {
                final double[] clientCoordinate = (double[]) payload;
                LocationTask task = (LocationTask) owner;
                // A null coordinate array means the client address has no usable position, so
                // locating stops and the distance result is shown with nulls and an explanatory
                // message.
                if (clientCoordinate == null) {
                    final MainActivity activity = task.activity;
                    activity.locatingClient = false;
                    activity.showDistanceResult(
                            task.item,
                            null,
                            null,
                            activity.pickLocalizedText("客户地址没有可用坐标，无法自动判断距离。", "La dirección del cliente no tiene coordenadas válidas.")
                    );
                    return;
                }
                MainActivity activity = task.activity;
                // Every later outcome in this branch goes through this one callback, either
                // directly or through the listener and timeout that hold it.
                LocationCallback callback = new LocationCallback(3, this);
                LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                // Without a location service the callback receives null at once.
                if (locationManager == null) {
                    callback.onLocation(null);
                    return;
                }
                // The manager is kept on the activity, which uses it when a request is cancelled.
                activity.locationManager = locationManager;
                Location bestLocation = null;
                try {
                    // Prefer the newest last-known fix; on equal time, the more accurate one.
                    List<String> providers = locationManager.getProviders(true);
                    for (String provider : providers) {
                        Location location = locationManager.getLastKnownLocation(provider);
                        if (location == null) {
                            continue;
                        }
                        // Example: fixes at time 100 with accuracy 20 and at time 100 with
                        // accuracy 5 pick the second; a later fix at time 101 with accuracy 50
                        // then wins on time alone.
                        if (bestLocation == null
                                || location.getTime() > bestLocation.getTime()
                                || location.getAccuracy() < bestLocation.getAccuracy()
                                && location.getTime() == bestLocation.getTime()) {
                            bestLocation = location;
                        }
                    }
                } catch (Exception ignored) {
                    // Fall back to requesting a single update below.
                }
                // A fresh last-known fix is reported at once and no new update is requested.
                if (MainActivity.isFreshLocation(bestLocation)) {
                    callback.onLocation(bestLocation);
                    return;
                }
                String provider = null;
                try {
                    // GPS is chosen over network when both are enabled; errors while checking
                    // leave provider null.
                    if (locationManager.isProviderEnabled("gps")) {
                        provider = "gps";
                    } else if (locationManager.isProviderEnabled("network")) {
                        provider = "network";
                    }
                } catch (Exception ignored) {
                }
                if (provider == null) {
                    // With no enabled provider, the best last-known fix is reported even if stale,
                    // or null when none was found.
                    callback.onLocation(bestLocation);
                    return;
                }
                // The listener and the timeout task both carry the fallback fix; they are stored
                // on the activity so cancelLocationRequest can reach them.
                LocationUpdateListener listener = (activity.locationListener = new LocationUpdateListener(activity, callback, bestLocation));
                activity.locationTimeout = new SyncTask(activity, callback, bestLocation, 4);
                try {
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                    // The 10000 ms timeout is posted only after the request was accepted.
                    activity.mainHandler.postDelayed(activity.locationTimeout, 10000L);
                } catch (Exception ignored) {
                    // If the request throws, the pending listener and timeout are cancelled and
                    // the best known fix is reported.
                    activity.cancelLocationRequest();
                    callback.onLocation(bestLocation);
                }
                return;
            } case 11: {
                // Server results are applied only while the cache says the frame is current at
                // this moment; otherwise they are dropped without any message.
                if (((SyncRunnable) owner).activity.cache.isCurrent((ImageFrame) ((SyncRunnable) owner).payload, System.currentTimeMillis())) {
                    if (((SyncRunnable) owner).activity.prefs != null) {
                        ((SyncRunnable) owner).activity.prefs.edit().putString("deliveryCheckLastServerSyncAt", MainActivity.currentTimestamp()).apply();
                    }
                    MainActivity.applyServerChecks(((SyncRunnable) owner).activity, (JSONObject) payload, true);
                    // Only a sync with includeTaken set reports the count and re-enables the sync
                    // button; a missing checks array counts as 0.
                    if (((SyncRunnable) owner).includeTaken) {
                        JSONArray checks = ((JSONObject) payload).optJSONArray("checks");
                        ((SyncRunnable) owner).activity.showMessage(((SyncRunnable) owner).activity.pickLocalizedText("主动同步完成：" + (checks == null ? 0 : checks.length()) + " 条今日配送记录。", "Sincronización completada: " + (checks == null ? 0 : checks.length()) + " entregas de hoy."));
                        if (((SyncRunnable) owner).activity.syncButton != null) ((SyncRunnable) owner).activity.syncButton.setEnabled(true);
                    }
                }
                return;
            } case 12: {
                ((PhotoUploadTask) owner).activity.savingPhotos = false;
                String detail = ((Exception) payload).getMessage() == null ? "" : ((Exception) payload).getMessage();
                String message = ((PhotoUploadTask) owner).activity.pickLocalizedText("配送照片保存失败，请重拍。", "No se pudieron guardar las fotos; vuelva a tomarlas.");
                // Example: a message plus detail "timeout" becomes the message, a space, then
                // "timeout"; a null or empty exception message adds nothing.
                if (detail.length() > 0) {
                    message = MiscUtils.concatThreeStrings(message, " ", detail);
                }
                ((PhotoUploadTask) owner).activity.showMessage(message);
                ((PhotoUploadTask) owner).activity.setPhotoStatus(message);
                ((PhotoUploadTask) owner).activity.showPhotoError(message);
                return;
            } case 13: {
                ((StickerLoader) owner).activity.loadLocalCache(((StickerLoader) owner).cacheKey);
                ((StickerLoader) owner).activity.renderRecords();
                ((StickerLoader) owner).activity.updateCounters();
                if (((Exception) payload) != null) {
                    ((StickerLoader) owner).activity.showMessage(((StickerLoader) owner).activity.pickLocalizedText("服务器同步失败，已先使用本机缓存：", "Sin servidor, usando caché local: ") + ((Exception) payload).getMessage());
                }
                return;
            } case 14: {
                ((UpdateChecker) owner).activity.showUpdateAvailable((String) payload);
                return;
            } case 15: {
                MainActivity activity = (MainActivity) owner;
                // When the activity is paused or finishing, the downloaded file is kept as
                // pendingApk and a banner offers to continue the install later.
                if (!(activity.resumed) || activity.isFinishing()) {
                    activity.pendingApk = (File) payload;
                    activity.showActionBanner(activity.pickLocalizedText("更新已下载，返回 APP 后继续安装。", "Actualización descargada. Vuelva a la app para instalar."), activity.installAction, activity.pickLocalizedText("继续安装", "Continuar instalación"));
                    return;
                }
                // pendingApk is cleared before the install attempt, so a failure below leaves only
                // the retry banner.
                activity.pendingApk = null;
                try {
                    // The file is exposed through LocalFileProvider as a content Uri, which the
                    // installer needs in order to read it.
                    Uri apkUri = LocalFileProvider.getCameraUri(activity, (File) payload);
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.setClipData(ClipData.newUri(activity.getContentResolver(), "APK", apkUri));
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Read permission on the Uri is granted to every package that can handle the
                    // install intent, skipping entries without package data.
                    Iterator<ResolveInfo> iterator = activity.getPackageManager().queryIntentActivities(installIntent, 0).iterator();
                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = iterator.next();
                        if (resolveInfo == null) {
                            continue;
                        }
                        if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                            activity.grantUriPermission(resolveInfo.activityInfo.packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }
                    activity.startActivity(installIntent);
                    activity.showMessage(activity.pickLocalizedText("请在系统安装界面点“安装”，安装完成后打开新版本。", "Pulse Instalar en Android y abra la nueva versión."));
                    return;
                } catch (RuntimeException e) {
                    activity.showMessage(activity.pickLocalizedText("无法打开系统安装器：", "No se pudo abrir el instalador: ") + e.getMessage());
                    activity.showActionBanner(activity.pickLocalizedText("无法打开系统安装器，请检查安装权限后重试。", "No se pudo abrir el instalador. Revise el permiso y reintente."), activity.installAction, activity.pickLocalizedText("重试安装", "Reintentar"));
                    return;
                }
            } case 16: {
                try {
                    ((IoRunnable) payload).run();
                } catch (Exception ex) {
                    ((MainActivity) owner).showMessage(((MainActivity) owner).pickLocalizedText("处理失败：", "Error: ") + ex.getMessage());
                }
                return;
            } case 17: {
                // The custom field is shown only while the custom option is checked.
                ((EditText) owner).setVisibility(((RadioGroup) payload).getCheckedRadioButtonId() == 30001 ? View.VISIBLE : View.GONE);
                return;
            } case 18: {
                MainActivity activity = (MainActivity) ((BackgroundTask2) owner).fifth;
                // Payload is the preference object handed to applyPreference.
                activity.applyPreference((JSONObject) payload);
                return;
            } case 19: {
                ((MainActivity) ((BackgroundTask2) owner).fifth).showMessage(((MainActivity) ((BackgroundTask2) owner).fifth).pickLocalizedText("保存配送偏好失败：", "No se pudo guardar la preferencia: ") + ((Exception) payload).getMessage());
                return;
            } case 20: {
                ((MainActivity) ((SyncTask) owner).host).showMessage(((MainActivity) ((SyncTask) owner).host).pickLocalizedText("托运部默认地址同步失败：", "No se pudo sincronizar la dirección: ") + ((Exception) payload).getMessage());
                return;
            } case 21: {
                MainActivity activity = (MainActivity) ((BackgroundTask) owner).target;
                // The loading flag is cleared before the result is inspected, so every path below
                // leaves it false.
                activity.loadingTransportOptions = false;
                {
                    JSONObject result = (JSONObject) payload;
                    // A result without ok=true only shows the server's error text.
                    if (!result.optBoolean("ok", false)) {
                        activity.showMessage(activity.pickLocalizedText("读取托运部地址失败：", "No se pudieron leer las direcciones: ") + result.optString("error", ""));
                    } else {
                        // The auto path needs both the task flag and a server-saved default, as in
                        // the check-scan branch.
                        boolean autoLoaded = ((BackgroundTask) owner).flag && result.optBoolean("defaultSaved", false);
                        boolean okLoad = autoLoaded;
                        if (okLoad) {
                            JSONObject delivery = (JSONObject) ((BackgroundTask) owner).payload;
                            // Stored entries are updated only for a non-null, uncompleted delivery
                            // that requires a transport address.
                            if (!MainActivity.isCompleted(delivery) && delivery != null && MainActivity.isTransportAddressRequired(delivery)) {
                                String route = result.optString("route", "").trim();
                                String name = result.optString("depotName", "").trim();
                                String address = result.optString("selectedAddress", "").trim();
                                if (route.length() != 0 || name.length() != 0 || address.length() != 0) {
                                    JSONObject active = activity.loadDeliveryState("shipping");
                                    // The shipping state is loaded and the matching entry is
                                    // looked up; no match leaves everything unchanged.
                                    JSONObject item = activity.findDeliveryEntry(active, delivery);
                                    if (item != null) {
                                        try {
                                            boolean override = item.optBoolean("transportAddressOverrideSet", false) || item.optString("transportAddressOverride", "").trim().length() > 0;
                                            if (route.length() > 0) {
                                                item.put("transportRoute", route);
                                                // Route and depot name are also copied into the
                                                // historical fields, and the depot source is always
                                                // "history" here.
                                                item.put("historicalTransportRoute", route);
                                            }
                                            if (name.length() > 0) {
                                                item.put("transportDepotName", name);
                                                item.put("historicalTransportDepotName", name);
                                                item.put("transportDepotSource", "history");
                                            }
                                            if (address.length() > 0 && !override) item.put("transportAddress", address);
                                            item.put("transportAddressLocked", item.optString("transportAddress", "").trim().length() > 0);
                                            item.put("transportAddressRequired", true);
                                            if (!override) item.put("transportAddressSource", address.length() > 0 ? "transport-depot-default" : "");
                                            item.put("updatedAt", System.currentTimeMillis());
                                            // The entry is marked pending with no error, saved,
                                            // and queued for sync, after the summary refresh and
                                            // the optional re-render.
                                            item.put("syncState", "pending");
                                            item.put("syncError", "");
                                            activity.saveDeliveries("shipping", active);
                                            activity.refreshSummary(null);
                                            // The list is re-rendered only when the activity is at
                                            // stage 3 in shipping mode.
                                            if (activity.stage == 3 && "shipping".equals(activity.currentMode)) activity.renderDeliveries(active);
                                            activity.queueEntrySync(item);
                                        } catch (Exception ignored) {}
                                    }
                                }
                            }
                            // This message is shown on the auto path even when no stored entry was
                            // changed.
                            activity.showMessage(activity.pickLocalizedText("该托运部已默认使用服务器保存的地址。", "Este transporte ya usa la dirección guardada en el servidor."));
                            return;
                        }
                        JSONObject delivery = (JSONObject) ((BackgroundTask) owner).payload;
                        // A completed delivery gets no dialog and no message.
                        boolean completedView = MainActivity.isCompleted(delivery);
                        if (!completedView) {
                            JSONArray options = result.optJSONArray("options");
                            ArrayList<String> addresses = new ArrayList<String>();
                            ArrayList<String> itemsRaw = new ArrayList<String>();
                            if (options != null) {
                                for (int i = 0; i < options.length(); i++) {
                                    JSONObject option = options.optJSONObject(i);
                                    if (option == null) continue;
                                    String address = option.optString("address", "").trim();
                                    if (address.length() == 0 || addresses.contains(address)) continue;
                                    String cities = option.optJSONArray("cities") == null ? "" : option.optJSONArray("cities").toString();
                                    String label = cities.length() > 2 ? MiscUtils.newBuilderWith(address, "\n").append(cities.replace("[", "").replace("]", "").replace("\"", "")).toString() : address;
                                    addresses.add(address);
                                    itemsRaw.add(label);
                                }
                            }
                            // savedCount equals the index of the custom option added next, and is
                            // passed to the dialog's show listener.
                            final int savedCount = addresses.size();
                            itemsRaw.add(activity.pickLocalizedText("自定义地址…", "Dirección personalizada…"));
                            LinearLayout box = new LinearLayout(activity);
                            box.setOrientation(LinearLayout.VERTICAL);
                            box.setPadding(activity.dpToPx(12), activity.dpToPx(4), activity.dpToPx(12), 0);
                            TextView hint = new TextView(activity);
                            hint.setText(activity.pickLocalizedText("首次使用这个托运部，请选择一个地址。保存后服务器只保留这个地址，以后遇到同一托运部会自动默认。也可以选择自定义地址。", "Primera vez con este transporte: elija una dirección. El servidor conservará solo la elegida y la usará después. También puede agregar una dirección personalizada."));
                            hint.setTextColor(0xff5b6b82);
                            hint.setTextSize(14);
                            box.addView(hint, activity.matchWidthParams());
                            RadioGroup choices = new RadioGroup(activity);
                            choices.setOrientation(RadioGroup.VERTICAL);
                            final ArrayList<Integer> choiceIds = new ArrayList<Integer>();
                            String selected = result.optString("selectedAddress", "").trim();
                            int preselected = -1;
                            for (int i = 0; i < itemsRaw.size(); i++) {
                                RadioButton radio = new RadioButton(activity);
                                // Ids are 10000 plus the position, in the same order as itemsRaw
                                // and choiceIds.
                                radio.setId(10000 + i);
                                radio.setText(itemsRaw.get(i));
                                radio.setTextColor(0xff0b1f33);
                                radio.setTextSize(15);
                                radio.setPadding(activity.dpToPx(4), activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(8));
                                choices.addView(radio, activity.matchWidthParams());
                                choiceIds.add(radio.getId());
                                if (i < addresses.size() && preselected < 0 && selected.equals(addresses.get(i))) {
                                    preselected = radio.getId();
                                }
                            }
                            // preselected is -1 when nothing matched; a match is at least 10000.
                            if (preselected > 0) choices.check(preselected);
                            box.addView(choices, activity.matchWidthParams());
                            final EditText customAddress = new EditText(activity);
                            customAddress.setHint(activity.pickLocalizedText("自定义托运地址（选择“自定义地址”时填写）", "Dirección personalizada (elija Dirección personalizada)"));
                            customAddress.setSingleLine(false);
                            customAddress.setMinLines(2);
                            customAddress.setGravity(Gravity.START | Gravity.TOP);
                            customAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            box.addView(customAddress, activity.matchWidthParams());
                            final EditText depotName = new EditText(activity);
                            depotName.setHint(activity.pickLocalizedText("托运部名称（如果上面没有识别出名称时填写）", "Nombre del transporte (si no aparece arriba)"));
                            depotName.setSingleLine(true);
                            depotName.setText(result.optString("depotName", ""));
                            box.addView(depotName, activity.matchWidthParams());
                            final AlertDialog addressDialog = new AlertDialog.Builder(activity)
                                    .setTitle(activity.pickLocalizedText("选择托运部地址", "Elegir dirección de transporte"))
                                    .setView(box)
                                    .setNegativeButton(activity.pickLocalizedText("稍后选择", "Más tarde"), null)
                                    .setPositiveButton(activity.pickLocalizedText("保存并同步", "Guardar y sincronizar"), null)
                                    .create();
                            // The buttons have no click listener here; the show listener also
                            // receives savedCount.
                            addressDialog.setOnShowListener(new DialogShowListener3(activity, addressDialog, choices, choiceIds, addresses, customAddress, savedCount, result, depotName, delivery));
                            addressDialog.setOnDismissListener(new DialogDismissListener(activity, 1));
                            addressDialog.show();
                        }
                    }
                }
                return;
            } case 22: {
                MainActivity activity = (MainActivity) ((BackgroundTask) owner).target;
                activity.loadingTransportOptions = false;
                // Failure to load the options clears the flag and shows the exception message.
                activity.showMessage(activity.pickLocalizedText("读取托运部地址失败：", "No se pudieron leer las direcciones: ") + ((Exception) payload).getMessage());
                return;
            } case 23: {
                // The deletion is applied to the stored payload first; the order list is reloaded
                // only when a server result exists, and the confirmation is shown in both cases.
                MainActivity.applyDeletion((MainActivity) ((SyncTask) owner).host, (JSONObject) ((SyncTask) owner).payload);
                if (((JSONObject) payload) != null) ((MainActivity) ((SyncTask) owner).host).reloadOrderList(false);
                final MainActivity mainActivity = (MainActivity) ((SyncTask) owner).host;
                mainActivity.showMessage(mainActivity.pickLocalizedText("配送记录已删除。", "Registro de entrega eliminado."));
                return;
            } case 24: {
                MainActivity mainActivity = (MainActivity) ((SyncTask) owner).host;
                // The failure message states that the record is kept; nothing here changes stored
                // data.
                mainActivity.showMessage(mainActivity.pickLocalizedText("删除失败，记录仍保留：", "No se pudo eliminar; el registro se conserva: ") + ((Exception) payload).getMessage());
                return;
            } case 25: {
                SpanishVoicePlayer player = (SpanishVoicePlayer) owner;
                // Requests that arrive while the player is paused or stopped are discarded, not
                // queued.
                if (!player.paused && !player.stopped) {
                    SharedPreferences preferences = player.prefs;
                    // Voice defaults to enabled and volume to 100, so both must be explicitly
                    // turned off or set to zero to silence requests.
                    if (preferences.getBoolean("spanishVoiceEnabled", true) && preferences.getInt("scanVolumePercent", 100) > 0) {
                        ToneRequest request = (ToneRequest) payload;
                        ArrayDeque<ToneRequest> queue = player.queue;
                        boolean priority = request.warn;
                        // A warn request counts as priority.
                        if (priority) {
                            // A priority request drops queued ordinary ones and stops an ordinary one in progress.
                            Iterator<ToneRequest> iterator = queue.iterator();
                            while (iterator.hasNext()) {
                                if (!iterator.next().warn) {
                                    iterator.remove();
                                }
                            }
                            ToneRequest current = player.current;
                            if (current != null && !current.warn) {
                                player.releasePlayer();
                                player.current = null;
                            }
                        }
                        // The new request always enters at the tail before any trimming.
                        queue.addLast(request);
                        // Keep at most six queued requests, dropping ordinary ones first.
                        if (queue.size() > 6 && !priority) {
                            Iterator<ToneRequest> iterator = queue.iterator();
                            while (iterator.hasNext()) {
                                ToneRequest queued = iterator.next();
                                if (!queued.warn && queued != request) {
                                    iterator.remove();
                                }
                            }
                        }
                        // Any remaining excess is cut from the head, so the oldest entries go
                        // first even if they are warn requests.
                        while (queue.size() > 6) {
                            queue.removeFirst();
                        }
                        // playNext is called after each accepted request, whether or not the queue
                        // was trimmed.
                        player.playNext();
                    }
                }
                return;
            } case 26: {
                final TextView status = ((StickerScanActivity) owner).hintText;
                // The hint view may be null, in which case the text is dropped.
                if (status != null) status.setText((String) payload);
                return;
            } case 27: {
                StickerScanActivity activity = (StickerScanActivity) owner;
                try {
                    // Failure in get or bindCamera is shown as status text.
                    activity.cameraProvider = (ProcessCameraProvider) ((ListenableFuture) payload).get();
                    StickerScanActivity.bindCamera(activity, activity.cameraProvider);
                } catch (Exception ex) {
                    activity.showStatus("相机打开失败：" + StickerScanActivity.describeError(ex));
                }
                return;
            } case 28: {
                Intent result = new Intent();
                result.putExtra("taxNo", ((TimedEntry) payload).name);
                result.putExtra("scanDurationMs", ((TimedEntry) payload).durationMillis);
                result.putExtra("scanRawText", ((TimedEntry) payload).value);
                StickerScanActivity activity = (StickerScanActivity) owner;
                // -1 is Activity.RESULT_OK; the extras carry the name, the scan duration in
                // milliseconds and the raw text of the scanned entry.
                activity.setResult(-1, result);
                activity.finish();
                return;
            } default:
                StickerSyncJobService service = (StickerSyncJobService) owner;
                Context appContext = service.getApplicationContext();
                SharedPreferences pref = appContext.getSharedPreferences("delivery-upload", Context.MODE_PRIVATE);
                StickerLocationDb db = new StickerLocationDb(appContext);
                // A device id is generated once, as "android-" plus a random UUID, and saved so
                // that later runs reuse it.
                String deviceId = pref.getString("stickerDeviceId", "");
                deviceId = deviceId == null ? "" : deviceId.trim();
                if (deviceId.length() <= 0) {
                    deviceId = "android-" + UUID.randomUUID().toString();
                    pref.edit().putString("stickerDeviceId", deviceId).apply();
                }
                // A missing or blank stored password is replaced by the built-in default.
                String password = pref.getString("uploadPassword", "YOUR_UPLOAD_PASSWORD");
                password = password == null ? "" : password.trim();
                if (password.length() == 0) {
                    password = "YOUR_UPLOAD_PASSWORD";
                }
                // Servers are tried in this order until one accepts the sync.
                ArrayList<String> servers = new ArrayList<String>();
                DeliveryUploader.addServerUrl("http://upload-host.example:8787", servers);
                DeliveryUploader.addServerUrl("http://192.168.1.35:8787", servers);
                DeliveryUploader.addServerUrl(pref.getString("stickerLastWorkingServer", ""), servers);
                DeliveryUploader.addServerUrl(pref.getString("serverUrl", ""), servers);
                DeliveryUploader.addServerUrl("https://upload.example", servers);
                boolean success = false;
                Exception lastError = null;
                for (String server : servers) {
                    try {
                        // The first server whose sync returns normally becomes the last working
                        // server, the stored error is cleared, and the loop stops.
                        DeliveryUploader.syncStickerLocations(db, pref, server, password, deviceId);
                        pref.edit()
                            .putString("stickerLastWorkingServer", server)
                            .putString("stickerLastSyncError", "")
                            .apply();
                        success = true;
                        break;
                    } catch (Exception ex) {
                        // Only the last failure is kept; earlier errors are overwritten.
                        lastError = ex;
                    }
                }
                // The job is rescheduled only when every server failed, or when the list was
                // empty.
                boolean needReschedule = !success;
                if (!success) {
                    // With no servers tried, lastError is null and a fixed message is stored
                    // instead.
                    String errorMessage = lastError == null ? "No reachable sticker server" : String.valueOf(lastError.getMessage());
                    pref.edit().putString("stickerLastSyncError", errorMessage).apply();
                }
                service.jobFinished((JobParameters) payload, needReschedule);
                return;
        }
    }

    /**
     * @param owner     object the action works on
     * @param payload   input of the action
     * @param kind      identity of the action
     * @param unused    only distinguishes this constructor
     */
    public ActionRunnable(Object owner, Object payload, int kind, boolean unused) {
        // Sets the same three fields as the other constructor with the arguments in another order;
        // the boolean is never read.
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }
}
