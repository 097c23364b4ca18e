/*
 * Runs one of eleven jobs, chosen by kind, for the delivery check screens: uploading cached check
 * events, classifying a scanned customer as delivery or shipping, saving transport depot defaults,
 * deleting daily images, and handing location or scan results to the UI. The untyped host, key and
 * payload fields mean something different for each kind, so a task must be built with exactly the
 * types its branch casts to. Network branches hand their results back by posting runnables to the
 * activity's mainHandler. Case 1 posts a kind-0 SyncTask that reads the case-1 task through its
 * host field. Upload branches release their per-key in-flight marker in finally and restart a sync
 * when a newer, already-due event is waiting for the same key.
 */
package app.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.widget.LinearLayout;

import com.norveza.deliveryupload.DeliveryCheckEventSyncJobService;
import com.norveza.deliveryupload.DeliveryCheckScanActivity;
import com.norveza.deliveryupload.MainActivity;

import delivery.tasks.ActionRunnable;

import callbacks.LocationCallback;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncTask implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 10 are handled, and any other value makes run() do
     * nothing.
     */
    public final int kind;
    /**
     * Usually the activity, but in kind 0 it is the kind-1 SyncTask and in kind 8 it is a
     * TaskDispatcher. Each branch casts it to what it expects, so a wrong type fails with
     * ClassCastException.
     */
    public Object host;
    /**
     * Per kind, this is an event or customer key String, a JSON string (kind 3), a JSONObject
     * profile or request, a LocationCallback or an ImageFrame ticket.
     */
    public Object key;
    /**
     * Per kind, this is a CachedUploadResponse, a ParsedAddress, an error message, an Exception, a
     * Location or a JSONObject.
     */
    public Object payload;

    /**
     * Kind 6 upload of one cached check event for MainActivity. The key is the event key and the
     * payload is the cached event. The ticket from issueTicket is taken before the network call,
     * so that the posted PendingTaskRunnables can later be checked against the cache and dropped
     * if a newer request superseded them.
     */
    private final void syncPendingRecord() {
        JSONObject snapshot = null;
        try {
            CachedUploadResponse item = (CachedUploadResponse) payload;
            snapshot = new JSONObject(item.payload);
            ImageFrame requestWindow = ((MainActivity) host).cache.issueTicket(System.currentTimeMillis());
            String customerKey = MainActivity.normalizeCustomerKey(snapshot.optString("crewId", ""));
            // Reset-check events never touch the visible sync state, in this branch or in the
            // failure path. Only non-reset events are marked syncing, synced, pending or failed.
            boolean isCheckAction = "reset-check".equals(snapshot.optString("action", ""));
            if (!isCheckAction) {
                try {
                    ((MainActivity) host).markSyncState("syncing", "", "", snapshot);
                } catch (Exception ignored) {
                }
            }
            JSONObject response = DeliveryUploader.postDailyDeliveryImage(((MainActivity) host), snapshot);
            // A reply that arrives but lacks ok=true is turned into an exception, so it takes the
            // same failure path as a network error: the event is marked failed and a job is
            // enqueued.
            if (!response.optBoolean("ok", false)) throw new java.io.IOException(response.optString("error", "同步接口返回失败"));
            JSONObject serverRecord = response.optJSONObject("record");
            JSONObject conflict = response.optJSONObject("syncConflict");
            ((MainActivity) host).eventStore.deleteCheckEvent(((String) key), item.eventId);
            // Only the uploaded eventId is deleted. If another event was queued for the same key
            // during the upload, findCheckEvent still returns it, and the state becomes "pending"
            // instead of "synced".
            CachedUploadResponse stillPending = ((MainActivity) host).eventStore.findCheckEvent(((String) key));
            if (!isCheckAction) {
                if (stillPending == null) ((MainActivity) host).markSyncState(
                        "synced", "", MainActivity.currentTimestamp(), snapshot);
                else ((MainActivity) host).markSyncState("pending", "", "", snapshot);
            }
            android.content.SharedPreferences prefs = ((MainActivity) host).prefs;
            if (prefs != null) prefs.edit().putString(
                    "deliveryCheckLastServerSyncAt", MainActivity.currentTimestamp()).apply();
            // The snapshot is replayed on the main thread (mode 0) both for explicit reset-check
            // actions and for any event that carries a non-blank clientResetEventId.
            if (isCheckAction || snapshot.optString("clientResetEventId", "").trim().length() > 0) {
                ((MainActivity) host).mainHandler.post(new PendingTaskRunnable(this, requestWindow, customerKey, snapshot, 0));
            }
            // Mode 1 applies the server's authoritative record and mode 2 applies the conflict.
            // Each is posted only when the reply contains that object.
            if (serverRecord != null) ((MainActivity) host).mainHandler.post(new PendingTaskRunnable(this, requestWindow, customerKey, serverRecord, 1));
            if (conflict != null) ((MainActivity) host).mainHandler.post(new PendingTaskRunnable(this, requestWindow, customerKey, conflict, 2));
        } catch (Exception error) {
            // If the cached payload did not parse as JSON, snapshot stays null. The event is then
            // still marked failed and retried, but no sync state or failure notice is shown.
            String errorMessage = error.getMessage();
            if (snapshot != null && !"reset-check".equals(snapshot.optString("action", ""))) {
                ((MainActivity) host).markSyncState("failed", errorMessage, "", snapshot);
                ((MainActivity) host).notifyFailure(errorMessage, snapshot);
            }
            ((MainActivity) host).eventStore.markCheckEventFailed(((CachedUploadResponse) payload), errorMessage);
            // Hands the retry to the job service, so the event is retried even if this screen goes
            // away.
            DeliveryCheckEventSyncJobService.enqueueSync(((MainActivity) host));
            ((MainActivity) host).showMessage(((MainActivity) host).pickLocalizedText(
                    "已保存在本机，今日配送记录暂未联网同步。",
                    "Guardado en el teléfono; todavía no se sincroniza."));
        } finally {
            // The in-flight marker is cleared under the same lock that guards inFlightKeys, before
            // the follow-up check, so that startSyncJob can claim the key again.
            synchronized (((MainActivity) host).inFlightKeys) {
                ((MainActivity) host).inFlightKeys.remove(((String) key));
            }
            CachedUploadResponse latest = ((MainActivity) host).eventStore == null ? null
                    : ((MainActivity) host).eventStore.findCheckEvent(((String) key));
            // A restart happens only for a different eventId whose nextAttemptAt has passed.
            // Example: the upload of event A fails, A itself is still present, its id equals the
            // payload's, and no loop starts. The retry is left to the job service instead.
            if (latest != null && !((CachedUploadResponse) payload).eventId.equals(latest.eventId)
                    && latest.nextAttemptAt <= System.currentTimeMillis()) {
                ((MainActivity) host).startSyncJob(((String) key));
            }
        }
    }

    /**
     * Kind 8 handles the main-thread result of a customer-mode lookup. The host is a
     * TaskDispatcher whose value is the pendingCount at request time, whose target is the
     * MainActivity and whose argument is the scanned DeviceSession. The key is the profile
     * JSONObject and the payload is any Exception.
     */
    private final void confirmScanMode() {
        int expectedPendingCount = ((TaskDispatcher) host).value;
        MainActivity activity = (MainActivity) ((TaskDispatcher) host).target;
        // A different pendingCount means another lookup was issued after this one, so this result
        // is dropped without clearing awaitingSync.
        if (expectedPendingCount != activity.pendingCount) return;
        activity.awaitingSync = false;
        // When any of these holds (screen paused, stage not 3, cache invalid, or finishing), the
        // method stops here with awaitingSync already cleared.
        boolean activityReady = activity.paused || activity.stage != 3
                || !activity.isCacheValid() || activity.isFinishing();
        if (!activityReady) {
            // The session is compared by reference with the head of deliveryList. If the list is
            // empty or its head has changed, the queue is simply drained.
            boolean staleCustomer = activity.deliveryList.isEmpty()
                    || activity.deliveryList.get(0) != ((DeviceSession) ((TaskDispatcher) host).argument);
            if (!staleCustomer) {
                DeviceSession scannedSession = (DeviceSession) ((TaskDispatcher) host).argument;
                String redoCode = MainActivity.formatCheckLabel(scannedSession.task);
                String logicMode = activity.customerModes.get(redoCode);
                // A mode already cached for this customer label wins over the fresh profile.
                if ("delivery".equals(logicMode) || "shipping".equals(logicMode)) staleCustomer = true;
                else {
                    JSONObject profile = (JSONObject) key;
                    String rawType = "";
                    if (profile != null) {
                        // Keys are tried in this order, and the first key whose value is
                        // recognised decides. Unrecognised values fall through to the next key.
                        // Example: mode "" and deliveryMode "entrega" give "delivery", even if
                        // suggestedMode is "s".
                        for (String typeKey : new String[]{"mode", "deliveryMode", "serviceType", "suggestedMode", "historicalMode"}) {
                            String value = profile.optString(typeKey, "").trim().toLowerCase(Locale.ROOT);
                            if ("s".equals(value) || "shipping".equals(value) || "transport".equals(value)
                                    || "transporte".equals(value) || "托运".equals(value)) {
                                rawType = "shipping";
                                break;
                            }
                            if ("d".equals(value) || "delivery".equals(value) || "entrega".equals(value)
                                    || "配送".equals(value)) {
                                rawType = "delivery";
                                break;
                            }
                        }
                    }
                    String currentMode = rawType;
                    if (!"shipping".equals(currentMode) && !"delivery".equals(currentMode)) {
                        if (profile != null) {
                            String routeInfo = profile.optString("route", "").trim();
                            routeInfo = MiscUtils.concatThreeStrings(routeInfo,
                                " ", profile.optString("depotName", "").trim()).toLowerCase(Locale.ROOT);
                            // Fallback for shipping only. The lowercased route and depot name are
                            // searched for 托运 or a whole-word transport, transporte, cargo or cyc.
                            // Example: route "Ruta Cargo 3" with no depot matches on "cargo".
                            // Nothing here ever yields "delivery".
                            if (routeInfo.contains("托运") || routeInfo.matches(".*\\b(?:transport|transporte|cargo|cyc)\\b.*")) {
                                currentMode = "shipping";
                            }
                        }
                    }
                    // A mode is trusted only when the server also reported ok=true. An unconfirmed
                    // profile falls through to the manual dialog, even if it named a mode.
                    boolean confirmed = profile != null && profile.optBoolean("ok", false);
                    if (confirmed && ("shipping".equals(currentMode) || "delivery".equals(currentMode))) {
                        String cacheKey = MainActivity.formatCheckLabel(scannedSession.task);
                        // An empty label is not cached, but the queue still drains with the mode
                        // left unset.
                        if (cacheKey.length() > 0) activity.customerModes.put(cacheKey, currentMode);
                        activity.drainScanQueue();
                        return;
                    }
                    // The dialog is shown only when the lookup itself succeeded (no Exception and
                    // a non-null profile). A failed lookup gets the retry message below instead.
                    if (((Exception) payload) == null && profile != null) {
                        String customerId = scannedSession.sessionId;
                        // A dialog or other work already marked busy makes this result get
                        // dropped, and nothing else is shown.
                        if (activity.busy) {
                            return;
                        }
                        String manualKey = MainActivity.cleanScanText(customerId);
                        if (manualKey.length() > 0) activity.lastCheckKey = manualKey;
                        // busy is set before show(). The cancel button, the option listeners and
                        // the cancel listener all receive the activity, so they can act on it once
                        // a choice is made.
                        activity.busy = true;
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.pickLocalizedText("未能自动确认，请选择配送或托运", "No se pudo confirmar automáticamente; seleccione el modo"))
                            .setNegativeButton(activity.pickLocalizedText("取消", "Cancelar"), new DialogActionListener2(activity, 4))
                            .create();
                        LinearLayout view = new LinearLayout(activity);
                        view.setOrientation(LinearLayout.HORIZONTAL);
                        int boxHeight = 112;
                        view.setPadding(activity.dpToPx(16), activity.dpToPx(4), activity.dpToPx(16), activity.dpToPx(12));
                        android.view.View delivery = activity.createModeOption(activity.pickLocalizedText("配送", "Entrega"), activity.pickLocalizedText("1 张贴纸 = 1 箱", "1 etiqueta = 1 caja"), false);
                        android.view.View shipping = activity.createModeOption(activity.pickLocalizedText("托运", "Transporte"), activity.pickLocalizedText("扫1张自动计2张 · 2张=1箱", "1 escaneo suma 2 etiquetas · 2=1 caja"), true);
                        // Width 0 with weight 1.0 on both options splits the row evenly. The 8dp
                        // inner margins leave a 16dp gap between the two 112dp-high boxes.
                        LinearLayout.LayoutParams deliveryParams = new LinearLayout.LayoutParams(0, activity.dpToPx(boxHeight), 1.0F);
                        deliveryParams.setMargins(0, 0, activity.dpToPx(8), 0);
                        view.addView(delivery, deliveryParams);
                        LinearLayout.LayoutParams shippingParams = new LinearLayout.LayoutParams(0, activity.dpToPx(boxHeight), 1.0F);
                        shippingParams.setMargins(activity.dpToPx(8), 0, 0, 0);
                        view.addView(shipping, shippingParams);
                        // Choice 0 is delivery and choice 1 is shipping, and both dismiss the same
                        // dialog instance.
                        delivery.setOnClickListener(new DialogChoiceClickListener(activity, dialog, 0));
                        shipping.setOnClickListener(new DialogChoiceClickListener(activity, dialog, 1));
                        dialog.setView(view);
                        dialog.setOnCancelListener(new DialogCancelListener(activity, 1));
                        dialog.show();
                        return;
                    }
                    activity.showMessage(activity.pickLocalizedText("已保留下一客户扫码，网络恢复后自动继续；也可再次扫码立即重试。", "Escaneo guardado; se continuará al recuperar la conexión. Escanee de nuevo para reintentar."));
                    // finishTask runs 2 seconds later, which leaves the message readable before
                    // the screen moves on.
                    activity.mainHandler.postDelayed(activity.finishTask, 2000L);
                    return;
                }
            }
            activity.drainScanQueue();
        }
    }

    /**
     * Kind 10 sends the key's JSONObject to the daily-images endpoint and reports back on the main
     * thread with one of three outcomes.
     */
    private final void deleteDailyImages() {
        MainActivity activity = (MainActivity) host;
        try {
            JSONObject response = MainActivity.requestFromAnyHost(activity, activity.getServerUrl(), "/api/daily-delivery-images", activity.getOperatorId(), (JSONObject) key);
            if (!response.optBoolean("ok")) throw new java.io.IOException(response.optString("error", "删除接口返回失败"));
            JSONObject deletedRecord = response.optJSONObject("record");
            activity.mainHandler.post(new ActionRunnable(this, deletedRecord, 23, false));
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the checks cannot throw. A "not
            // found" error, in English in any case or in Chinese, gets its own ArrivalRunnable 13
            // instead of the generic error action 24.
            if (String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT).contains("not found") ||
                    String.valueOf(e.getMessage()).contains("未找到")) {
                activity.mainHandler.post(new ArrivalRunnable(13, this));
            } else {
                activity.mainHandler.post(new ActionRunnable(this, e, 24, false));
            }
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // applies the mode that a case-1 task resolved
                SyncTask lookup = (SyncTask) host;
                // The kind-1 task's key is the customer key that was scanned. It is removed from
                // enqueuedKeys under scanLock, so that the same customer can be queued again.
                DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) lookup.host;
                synchronized (activity.scanLock) {
                    if (((String) lookup.key).length() > 0) {
                        activity.enqueuedKeys.remove((String) lookup.key);
                    }
                }
                String lastScanned = (String) lookup.key;
                // This task's key is the mode that kind 1 resolved, and its payload is kind 1's
                // error text. Both are empty strings when classification succeeded without a
                // usable mode.
                String classifyResponse = (String) key;
                // A valid mode is cached by customer only for a non-empty key, but switchMode and
                // resolveDeferredMode run either way.
                if (DeliveryCheckScanActivity.isValidMode(classifyResponse)) {
                    if (lastScanned.length() > 0) {
                        activity.modeByCustomer.put(lastScanned, classifyResponse);
                    }
                    activity.switchMode(classifyResponse);
                    DeliveryCheckScanActivity.resolveDeferredMode(activity, lastScanned, classifyResponse);
                } else if (((String) payload).length() > 0) {
                    activity.showStatus(activity.pickLocalizedText(
                            "服务器暂时无法确认，已保留本次扫码；请继续扫描，恢复后自动重试。",
                            "No se pudo confirmar con el servidor; el escaneo quedó guardado y se reintentará."));
                } else {
                    activity.showStatus(activity.pickLocalizedText(
                            "未能确认配送方式，请选择配送或托运。",
                            "No se pudo confirmar el tipo; seleccione entrega o transporte."));
                    activity.scheduleNextScan();
                }
                break;
            }

            // Background classification for a ParsedAddress. The result always reaches kind 0,
            // even on failure, because the post happens after the try.
            case 1: {
                String mode = "";
                String message = "";
                DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) host;
                try {
                    JSONObject profile = DeliveryCheckScanActivity.fetchProfile(activity, (ParsedAddress) payload);
                    String detected = DeliveryCheckScanActivity.detectMode(activity, profile);
                    // The transport-route check can only upgrade an invalid or unknown mode to
                    // shipping. It never overrides a detected mode.
                    if (!DeliveryCheckScanActivity.isValidMode(detected) && DeliveryCheckScanActivity.isTransportRoute(activity, profile)) detected = "shipping";
                    // Without ok=true the mode is cleared, and kind 0 then asks the user. Example:
                    // detected "delivery" with ok false gives "".
                    if (!profile.optBoolean("ok", false) || !DeliveryCheckScanActivity.isValidMode(detected)) detected = "";
                    mode = detected;
                } catch (Exception e) {
                    message = activity.describeError(e);
                }
                // `this` is not an Activity, so the Object constructor is chosen: mode becomes key
                // and message becomes payload, which is the order that case 0 reads them in.
                activity.mainHandler.post(new SyncTask(this, mode, message, 0));
                break;
            }

            // Upload of a cached check event for the scan activity. It mirrors kind 6, but marks
            // sync state for every action, and on success it resets the retry delay to 5000 ms.
            case 2: {
                JSONObject snapshot = null;
                try {
                    CachedUploadResponse item = (CachedUploadResponse) payload;
                    snapshot = new JSONObject(item.payload);
                    ((DeliveryCheckScanActivity) host).markSyncState(
                            "syncing", "", "", snapshot);
                    JSONObject response = DeliveryUploader.postDailyDeliveryImage(((DeliveryCheckScanActivity) host), snapshot);
                    if (!response.optBoolean("ok", false)) {
                        throw new Exception(response.optString("error", ((DeliveryCheckScanActivity) host).pickLocalizedText("同步接口返回失败", "La interfaz de sincronización devolvió un error")));
                    }
                    JSONObject serverRecord = response.optJSONObject("record");
                    JSONObject conflict = response.optJSONObject("syncConflict");
                    ((DeliveryCheckScanActivity) host).eventStore.deleteCheckEvent(((String) key), item.eventId);
                    boolean stillPending = ((DeliveryCheckScanActivity) host).eventStore.findCheckEvent(((String) key)) != null;
                    if (stillPending) ((DeliveryCheckScanActivity) host).markSyncState("pending", "", "", snapshot);
                    else ((DeliveryCheckScanActivity) host).markSyncState(
                            "synced", "", DeliveryCheckScanActivity.nowIsoTimestamp(), snapshot);
                    ((DeliveryCheckScanActivity) host).preferences.edit().putString(
                            "deliveryCheckLastServerSyncAt", DeliveryCheckScanActivity.nowIsoTimestamp()).apply();
                    ((DeliveryCheckScanActivity) host).syncRetryDelay = 5000L;
                    // The overlay is set true before the merges and false in the failure path.
                    // Both paths set it, so the UI never keeps a stale overlay value.
                    DeliveryCheckScanActivity.setBusyOverlay(((DeliveryCheckScanActivity) host), true);
                    if (serverRecord != null) DeliveryCheckScanActivity.mergeChecks(((DeliveryCheckScanActivity) host), serverRecord, snapshot);
                    if (conflict != null) {
                        // The conflict's single check is wrapped as {"checks":[check]}, so it goes
                        // through the same merge as a full record. The extra true argument selects
                        // the conflict variant.
                        DeliveryCheckScanActivity.mergeChecks(((DeliveryCheckScanActivity) host), new JSONObject().put("checks", new JSONArray().put(conflict.optJSONObject("check"))), snapshot, true);
                        ((DeliveryCheckScanActivity) host).showStatus(((DeliveryCheckScanActivity) host).pickLocalizedText(
                                conflict.optString("messageZh", "该客户已被另一台手机完成，已自动刷新。"),
                                conflict.optString("messageEs", "Este cliente ya fue completado en otro teléfono; se actualizó automáticamente.")));
                    }
                } catch (Exception error) {
                    // snapshot is null only when the cached payload failed to parse, so only a
                    // readable event gets a visible failed state.
                    if (snapshot != null) {
                        ((DeliveryCheckScanActivity) host).markSyncState("failed", error.getMessage(), "", snapshot);
                    }
                    ((DeliveryCheckScanActivity) host).eventStore.markCheckEventFailed(((CachedUploadResponse) payload), error.getMessage());
                    DeliveryCheckScanActivity.setBusyOverlay(((DeliveryCheckScanActivity) host), false);
                    ((DeliveryCheckScanActivity) host).showStatus(((DeliveryCheckScanActivity) host).pickLocalizedText(
                            "已保存到本机，网络恢复后会自动同步。",
                            "Guardado en el teléfono; se sincronizará automáticamente al recuperar la red."));
                    ((DeliveryCheckScanActivity) host).scheduleSyncRetry();
                    // Both the in-screen retry timer and the job service are armed, so a retry
                    // still happens if the activity is destroyed.
                    DeliveryCheckEventSyncJobService.enqueueSync(((DeliveryCheckScanActivity) host));
                } finally {
                    ((DeliveryCheckScanActivity) host).syncingEvents.remove(((String) key));
                    // if new pending writes arrived while syncing, start another
                    CachedUploadResponse latest = ((DeliveryCheckScanActivity) host).eventStore == null ? null
                            : ((DeliveryCheckScanActivity) host).eventStore.findCheckEvent(((String) key));
                    // Same follow-up rule as kind 6: only a different, already-due event for this
                    // key restarts a sync.
                    if (latest != null && !((CachedUploadResponse) payload).eventId.equals(latest.eventId)
                            && latest.nextAttemptAt <= System.currentTimeMillis()) {
                        ((DeliveryCheckScanActivity) host).startSyncJob(((String) key));
                    }
                }
                break;
            }

            // Saves a transport depot default. The key holds the JSON body as a string and the
            // payload holds the preference name under which it is pending.
            case 3: {
                String payloadHash = (String) key;
                String pendingKey = (String) payload;
                DeliveryCheckScanActivity activity = (DeliveryCheckScanActivity) host;
                Exception lastError = null;
                try {
                    // This local payload shadows the field for the rest of the try block, so
                    // `payload` below is the parsed request body.
                    JSONObject payload = new JSONObject(payloadHash);
                    boolean saved = false;
                    // Hosts are tried in the order buildServerUrls returns, and the first ok reply
                    // stops the loop. If the list is empty, lastError stays null and no message or
                    // retry is issued.
                    for (String base : DeliveryCheckScanActivity.buildServerUrls(activity.getServerUrl())) {
                        try {
                            JSONObject response = DeliveryUploader.postJsonWithRetry(
                                    base + "/api/daily-delivery-transport-depot-default",
                                    activity.preferences == null ? "" : activity.preferences.getString("uploadPassword", "").trim(), payload);
                            if (!response.optBoolean("ok", false)) throw new java.io.IOException(response.optString("error", "保存失败"));
                            // The pending preference is removed only if it still holds exactly
                            // what was sent, so an edit saved during the upload is not lost.
                            if (payloadHash.equals(activity.preferences.getString(pendingKey, ""))) {
                                activity.preferences.edit().remove(pendingKey).apply();
                            }
                            activity.mainHandler.post(new ScanTextTask(this, activity.pickLocalizedText("已同步。以后遇到这个托运部会默认使用该地址。", "Sincronizado. Este transporte usará esta dirección por defecto."), 0));
                            saved = true;
                            break;
                        } catch (Exception e) {
                            lastError = e;
                        }
                    }
                    if (!saved && lastError != null) {
                        activity.mainHandler.post(new ScanTextTask(this, activity.pickLocalizedText("默认地址已保存在本机，服务器暂时未同步；稍后自动重试。", "La dirección quedó guardada; el servidor no respondió y se reintentará automáticamente."), 1));
                        // Retry is scheduled only once, after every host has failed.
                        activity.scheduleSyncRetry();
                    }
                } catch (Exception error) {
                    // Reached when the stored string is not valid JSON. The same retry message and
                    // schedule are used.
                    activity.mainHandler.post(new ScanTextTask(this, activity.pickLocalizedText("默认地址已保存在本机，服务器暂时未同步；稍后自动重试。", "La dirección quedó guardada; el servidor no respondió y se reintentará automáticamente."), 1));
                    activity.scheduleSyncRetry();
                } finally {
                    activity.syncingKeys.remove(pendingKey);
                    String latest = activity.preferences.getString(pendingKey, "");
                    // A different non-empty value under pendingKey means a newer default was saved
                    // while this one was in flight, so it is synced immediately.
                    if (latest.trim().length() > 0 && !latest.equals(payloadHash)) {
                        activity.syncTransportDefault(pendingKey);
                    }
                }
                break;
            }

            // Delivers a location fix only while either listener field is still set. The request
            // is cancelled before the callback runs.
            case 4: {
                LocationCallback callback = (LocationCallback) key;
                if (((MainActivity) host).locationListener != null || ((MainActivity) host).locationListener2 != null) {
                    ((MainActivity) host).cancelLocationRequest();
                    callback.onLocation((Location) payload);
                }
                break;
            }

            case 5: {
                ImageFrame ticket = (ImageFrame) key;
                // The ticket check drops any response whose ticket the cache no longer treats as
                // current, so an older reply cannot overwrite a newer order.
                if (((MainActivity) host).cache.isCurrent(ticket, System.currentTimeMillis())) {
                    ((MainActivity) host).renderOrder((JSONObject) payload);
                    ((MainActivity) host).refreshSummary();
                }
                break;
            }

            case 6: {
                syncPendingRecord();
                break;
            }

            case 7: {
                ((MainActivity) host).applyScanResult(
                        ((String) key),
                        ((String) payload),
                        true);
                // In continuous mode, a handheld scanner continues immediately. Otherwise
                // MainActivityTask 16 is posted after 180 ms.
                if (((MainActivity) host).continuousActive) {
                    if (((MainActivity) host).lastScanFromHandheld) ((MainActivity) host).continueScanning();
                    else ((MainActivity) host).mainHandler.postDelayed(
                            new MainActivityTask(((MainActivity) host), 16), 180);
                }
                break;
            }

            case 8: {
                confirmScanMode();
                break;
            }

            case 9: {
                MainActivity activity = (MainActivity) host;
                try {
                    // Sends the depot default through requestFromAnyHost with the operator id. A
                    // reply without ok=true becomes an error, so it is reported as action 20.
                    JSONObject response = MainActivity.requestFromAnyHost(activity, activity.getServerUrl(), "/api/daily-delivery-transport-depot-default", activity.getOperatorId(), (JSONObject) payload);
                    if (!response.optBoolean("ok", false)) {
                        throw new java.io.IOException(response.optString("error", "服务器保存托运默认地址失败"));
                    }
                    activity.mainHandler.post(new ArrivalRunnable(12, this));
                } catch (Exception e) {
                    activity.mainHandler.post(new ActionRunnable(this, e, 20, false));
                }
                break;
            }

            case 10: {
                deleteDailyImages();
                break;
            }

        }
    }

    /**
     * The argument order is activity, payload, key, and this constructor is chosen only for an
     * Activity host. Passing the key second here would swap key and payload.
     */
    public SyncTask(Activity activity, Object payload, String key, int kind) {
        this.kind = kind;
        host = activity;
        this.payload = payload;
        this.key = key;
    }

    /**
     * Argument order is host, key, payload. Any host that is not an Activity lands here, as kinds
     * 0 and 8 need.
     */
    public SyncTask(Object host, Object key, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.key = key;
        this.payload = payload;
    }
}
