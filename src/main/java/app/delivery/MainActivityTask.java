/*
 * Wraps one of many MainActivity operations as a Runnable, chosen by the action code. Most codes
 * call a single activity method. Several first check the current stage, isFinishing or a mode
 * flag, so a run that happens later does nothing once the activity has left that state. Code 13 is
 * a refresh loop that posts itself again to mainHandler. Code 20 empties the pending session list
 * into grouped saves. The default code removes downloaded update packages that are not newer than
 * the installed app.
 */
package app.delivery;

import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norveza.deliveryupload.MainActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {

    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.startDeliveryPhotoCapture();
                return;
            case 1:
                this.activity.startDeliveryPhotoCapture();
                return;
            case 2: {
                MainActivity activity = this.activity;
                // Box scanning starts only if the activity is still in stage 3 and not finishing;
                // otherwise the run does nothing.
                if (activity.stage == 3 && !activity.isFinishing()) {
                    activity.startBoxScan();
                }
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                if (!activity.isFinishing()) {
                    activity.returnToMainModule();
                }
                return;
            }
            case 4:
                this.activity.updateSummary();
                return;
            case 5:
                this.activity.renderActiveOrder();
                return;
            case 6:
                this.activity.startDeliveryPhotoCapture();
                return;
            case 7:
                // Only the flag changes here; no view is updated.
                this.activity.active = false;
                return;
            case 8:
                this.activity.startStickerScan();
                return;
            case 9:
                this.activity.reloadOrderList(false);
                return;
            case 10: {
                MainActivity activity = this.activity;
                if (activity.stage == 2) {
                    activity.reloadStickerStage(false);
                }
                return;
            }
            case 11:
                this.activity.refreshPendingList();
                return;
            case 12: {
                MainActivity activity = this.activity;
                // Clears the stored upload password, then shows the code input empty and focused.
                activity.prefs.edit().remove("uploadPassword").apply();
                TextView uploadPasswordInput = activity.uploadPasswordInput;
                // Each view reference is checked for null on its own, so either one can be missing
                // without the other being skipped.
                if (uploadPasswordInput != null) {
                    uploadPasswordInput.setText("");
                    activity.uploadPasswordInput.setVisibility(View.VISIBLE);
                    activity.uploadPasswordInput.requestFocus();
                }
                View uploadPasswordHeader = activity.uploadPasswordHeader;
                if (uploadPasswordHeader != null) {
                    uploadPasswordHeader.setVisibility(View.VISIBLE);
                }
                return;
            }
            case 13: {
                // periodic refresh of the current stage; reschedules itself
                MainActivity activity = this.activity;
                // These are separate ifs, but stage holds one value, so only one branch runs. In
                // stages 0 and 3, sync is skipped for stocker-role users.
                if (activity.stage == 1) {
                    activity.reloadOrderList(false);
                }
                if (activity.stage == 2) {
                    activity.reloadStickerStage(false);
                }
                if (activity.stage == 0 && !activity.isStockerRole()) {
                    activity.triggerSync(false);
                }
                if (activity.stage == 3) {
                    activity.refreshBoxStage();
                    if (!activity.isStockerRole()) {
                        activity.triggerSync(false);
                    }
                }
                // The staleness limit passed here is 60000 ms, one minute.
                activity.checkUpdateIfStale(60000L);
                // The next run comes 10 s later in stage 3 and 30 s later in any other stage. The
                // repost always happens, so the loop continues while this instance stays queued,
                // and each extra post of it adds another loop.
                activity.mainHandler.postDelayed(this, activity.stage == 3 ? 10000L : 30000L);
                return;
            }
            case 14:
                this.activity.drainScanQueue();
                return;
            case 15: {
                MainActivity activity = this.activity;
                JSONObject task = activity.activeTask;
                // activeTask is cleared before openTask runs, so a repeated run finds nothing to
                // open. lastActivityAt is updated only when a task was present.
                activity.activeTask = null;
                if (task != null) {
                    activity.lastActivityAt = System.currentTimeMillis();
                    activity.openTask(task);
                }
                return;
            }
            case 16: {
                MainActivity activity = this.activity;
                // The sticker scan restarts only while continuous scanning is on and the activity
                // is still in stage 2.
                if (activity.stage == 2 && activity.continuousActive) {
                    activity.startStickerScan();
                }
                return;
            }
            case 17:
                this.activity.renderActiveOrder();
                return;
            case 18: {
                MainActivity activity = this.activity;
                if (activity.isReadyForSync()) {
                    EditText field = activity.inputField;
                    if (field != null) {
                        field.requestFocus();
                        // Puts the caret after the existing text instead of at its start.
                        field.setSelection(field.length());
                    }
                }
                return;
            }
            case 19: {
                MainActivity activity = this.activity;
                if (activity.stage == 2 && activity.isHandheldMode()) {
                    View input = activity.taxNumberInput;
                    // A visibility of 0 is View.VISIBLE, so focus moves only to a tax-number field
                    // that is actually shown.
                    if (input != null && input.getVisibility() == 0) {
                        activity.taxNumberInput.requestFocus();
                        EditText field = activity.taxNumberInput;
                        field.setSelection(field.length());
                    }
                }
                return;
            }
            case 20: {
                // save pending items in batches of consecutive items sharing customer key and mode
                MainActivity activity = this.activity;
                if (!activity.pendingCallbacks.isEmpty()) {
                    ArrayList pending;
                    // The list is copied and then cleared before any saving. The loop works on its
                    // own copy, and pendingCallbacks is empty again to take new entries.
                    ArrayList items = new ArrayList<>(pending = activity.pendingCallbacks);
                    pending.clear();
                    if (!items.isEmpty()) {
                        ArrayList batch = new ArrayList<>();
                        for (DeviceSession item : (ArrayList<DeviceSession>) items) {
                            // Null sessions and sessions with a null task are skipped and never
                            // saved.
                            if (item != null) {
                                ParsedAddress key = item.task;
                                if (key == null) {
                                    continue;
                                }
                                if (!batch.isEmpty()) {
                                    DeviceSession first = (DeviceSession) batch.get(0);
                                    if (first != null) {
                                        ParsedAddress firstKey = first.task;
                                        if (firstKey != null) {
                                            // A session joins the open batch only if the first
                                            // session's customer key is non-empty and equal to its
                                            // own and the modes match. An empty mode counts as
                                            // currentMode. For example, with currentMode
                                            // "delivery", sessions A(X, ""), B(X, "delivery") and
                                            // C(Y, "delivery") are saved as [A, B] and then [C].
                                            String firstCustomer = DeliveryScanner.resolveCustomerKey(firstKey.rut, firstKey.company, firstKey.taskId, firstKey.explicitTaskId);
                                            String customer = DeliveryScanner.resolveCustomerKey(key.rut, key.company, key.taskId, key.explicitTaskId);
                                            String firstMode = firstKey.mode;
                                            if (firstMode.length() <= 0) {
                                                firstMode = activity.currentMode;
                                            }
                                            String mode = key.mode;
                                            if (mode.length() <= 0) {
                                                mode = activity.currentMode;
                                            }
                                            // An empty customer key on the first session always
                                            // closes the batch, so sessions without a customer key
                                            // are each saved alone.
                                            if (firstCustomer.length() <= 0 || !firstCustomer.equals(customer) || !firstMode.equals(mode)) {
                                                activity.saveBatch(batch);
                                                batch.clear();
                                            }
                                        } else {
                                            activity.saveBatch(batch);
                                            batch.clear();
                                        }
                                    } else {
                                        activity.saveBatch(batch);
                                        batch.clear();
                                    }
                                }
                                batch.add(item);
                            }
                        }
                        // Saves the last open batch. If every session was skipped, the batch
                        // passed here is empty.
                        activity.saveBatch(batch);
                    }
                }
                return;
            }
            case 21:
                MainActivity.submitKeyboardInput(this.activity);
                return;
            case 22:
                MainActivity.lookupCodeInput(this.activity);
                return;
            case 23:
                this.activity.startDeliveryPhotoCapture();
                return;
            default: {
                // delete downloaded update packages that are not newer than the installed version
                MainActivity activity = this.activity;
                // Nothing is deleted unless the installed version code is positive.
                int installedVersion = activity.getInstalledVersionCode();
                if (installedVersion > 0) {
                    File[] files = activity.getUpdateDir().listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Only regular files with the app's update file-name prefix and the
                            // .apk suffix are examined.
                            if (file != null && file.isFile() && file.getName().startsWith("NorvezaDeliveryUpload")
                                    && file.getName().endsWith(".apk")) {
                                // A RuntimeException while reading one archive skips only that
                                // file; the loop goes on to the rest.
                                try {
                                    PackageInfo archiveInfo = activity.getPackageManager()
                                            .getPackageArchiveInfo(file.getAbsolutePath(), 0);
                                    // Archives whose package name differs from this app's are
                                    // kept.
                                    if (archiveInfo != null
                                            && activity.getPackageName().equals(archiveInfo.packageName)) {
                                        long versionCode = MainActivity.getVersionCode(archiveInfo);
                                        // For example, with version 42 installed, archives with
                                        // versions 41 or 42 are deleted, 43 is kept as a newer
                                        // update, and a code of 0 is kept.
                                        if (versionCode > 0L && versionCode <= installedVersion) {
                                            MainActivity.deleteQuietly(file);
                                        }
                                    }
                                } catch (RuntimeException e) {
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
