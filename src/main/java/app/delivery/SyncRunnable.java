/*
 * Runs one of three jobs for the main activity, chosen by the constructor that built it. Mode 0
 * reacts to a finished photo upload while the activity is on stage 3 and may queue a follow-up
 * step. Mode 1 pushes pending sticker locations and events to each reachable server in pages,
 * records the outcome in preferences and the operation log, and posts a SyncResultReporter. Mode 2
 * fetches one day's delivery record for a crew and posts a success or failure runnable.
 */
package app.delivery;

import android.database.sqlite.SQLiteOpenHelper;

import com.norveza.deliveryupload.MainActivity;
import com.norveza.deliveryupload.StickerSyncJobService;

import delivery.tasks.ActionRunnable;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * mode 0: a delivery photo finished uploading,
 * mode 1: sticker location sync with the server candidates,
 * mode 2: loading today's delivery record.
 */
public final class SyncRunnable
implements Runnable {
	public final MainActivity activity;
	/**
	 * Photo type in mode 0, input for the server candidate list in mode 1, date in mode 2.
	 */
	public final String target;
	/**
	 * Key string in mode 0, the credential passed to postJsonToServer in mode 1, and in mode 2 the
	 * ImageFrame that supplies the crew and request token.
	 */
	public final Object payload;
	public final boolean includeTaken;
	public final int mode;

	/**
	 * The first two constructors differ only in whether the boolean or the first String comes
	 * first, which is how callers select mode 0 or mode 1.
	 */
	public SyncRunnable(MainActivity activity, boolean includeTaken, String target, String key) {
		this.mode = 0;
		this.activity = activity;
		this.includeTaken = includeTaken;
		this.target = target;
		this.payload = key;
	}

	public SyncRunnable(MainActivity activity, String target, boolean includeTaken, String token) {
		this.mode = 1;
		this.activity = activity;
		this.target = target;
		this.includeTaken = includeTaken;
		this.payload = token;
	}

	public SyncRunnable(MainActivity activity, String date, ImageFrame frame, boolean sessionKnown) {
		this.mode = 2;
		this.activity = activity;
		this.target = date;
		this.payload = frame;
		this.includeTaken = sessionKnown;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				MainActivity activity = this.activity;
				if (activity.stage == 3) {
					activity.refreshDeliveryPanel();
					activity.showMessage(this.includeTaken
						? activity.pickLocalizedText("\u4e24\u5f20\u7167\u7247\u5df2\u4e0a\u4f20\uff0c\u6b63\u5728\u81ea\u52a8\u5b8c\u6210\u914d\u9001\u3002", "Ambas fotos subidas; completando autom\u00e1ticamente la entrega.")
						: "envelope".equals(this.target)
							? activity.pickLocalizedText("\u4fe1\u5c01\u7167\u7247\u5df2\u4e0a\u4f20\uff0c\u8fd8\u9700\u8981\u7bb1\u5b50\u7167\u7247\u3002", "Foto del sobre subida; falta la foto de las cajas.")
							: activity.pickLocalizedText("\u7bb1\u5b50\u7167\u7247\u5df2\u4e0a\u4f20\uff0c\u8fd8\u9700\u8981\u4fe1\u5c01\u7167\u7247\u3002", "Foto de las cajas subida; falta la foto del sobre."));
					// If both photos are up, the follow-up runs 150 ms later. Otherwise a prompt
					// is queued only if prompts are not suppressed, no dialog is open and no
					// capture is running.
					if (this.includeTaken) {
						activity.mainHandler.postDelayed(new RetryTask(this, 0), 150L);
					} else if (!activity.photoPromptSuppressed) {
						if (activity.activeDialog == null && !activity.captureInProgress) {
							activity.mainHandler.postDelayed(new RetryTask(this, 1), 150L);
						}
					}
				}
				return;
			}
			case 1: {
				Exception error = null;
				int syncedServers = 0;
				int totalServers = 0;
				int recordCount = 0;
				int eventCount = 0;
				int passCount = 0;
				try {
					// The inner try records every failure as stickerLastSyncError and picks a
					// retry path. The outer finally clears stickerSyncRunning even if that handling
					// throws.
					try {
						ArrayList syncTargets = this.activity.buildSyncTargets();
						ArrayList<String> siteCandidates = MainActivity.buildServerCandidates(this.target);
						ArrayList<String> syncedHosts = new ArrayList<String>();
						Exception lastServerError = null;
						for (String serverUrl : siteCandidates) {
							// A host is added to syncedHosts only after a success, so if one URL
							// fails, another URL for the same host is still tried.
							String hostKey = MainActivity.resolveHostLabel(serverUrl);
							if (syncedHosts.contains(hostKey)) {
								continue;
							}
							try {
								// Each host keeps its own last-sync time, 0 for a host never
								// synced.
								long lastSync = this.activity.prefs.getLong("stickerLastSyncAt." + hostKey, 0L);
								long newestServerTime = 0L;
								boolean serverSynced = false;
								// at most 12 pages; a full page (500 entries) means more data is pending
								for (int page = 0; page < 12; ++page) {
									// Pending rows are read again on every page, after the
									// previous page was marked synced; 12 pages of 500 allow up to
									// 6000 records per host in one run.
									JSONArray records = this.activity.database.pendingLocationsJson(this.activity.getOrCreateDeviceId(), hostKey);
									JSONArray events = this.activity.database.exportEvents(this.activity.getOrCreateDeviceId(), hostKey);
									JSONObject payload = new JSONObject();
									payload.put("schemaVersion", 2);
									payload.put("deviceId", this.activity.getOrCreateDeviceId());
									payload.put("lastSyncAt", lastSync);
									payload.put("includeTaken", this.includeTaken && page == 0);
									payload.put("syncTarget", hostKey);
									payload.put("knownTargets", MainActivity.toTargetArray(this.activity, syncTargets));
									payload.put("records", (Object)records);
									payload.put("events", (Object)events);
									JSONObject response = MainActivity.postJsonToServer(this.activity, serverUrl + "/api/sticker-locations", payload, (String)this.payload);
									// Server locations are applied before local rows are marked,
									// so an exception in between leaves this page's rows unmarked.
									this.activity.applyServerLocations(response, hostKey, syncTargets);
									this.activity.database.markLocationsSynced(records, hostKey, syncTargets);
									this.activity.database.markEventsSynced(events, hostKey);
									int markedRecords = records.length();
									recordCount += markedRecords;
									eventCount += events.length();
									++passCount;
									// A missing serverTime falls back to the device clock;
									// lastSync moves forward so later pages send the newer time.
									long serverTime = response.optLong("serverTime", System.currentTimeMillis());
									if (serverTime > 0L) {
										newestServerTime = Math.max(newestServerTime, serverTime);
										lastSync = Math.max(lastSync, serverTime);
									}
									serverSynced = true;
									// Example: a page with 500 records and 12 events loads another
									// page; 499 and 12 stops.
									if (markedRecords < 500 && events.length() < 500) {
										break;
									}
								}
								// The completion time is stored for the host and as the global
								// last-sync time, and the URL that worked is saved.
								long completedAt = newestServerTime > 0L ? newestServerTime : System.currentTimeMillis();
								this.activity.prefs.edit().putLong("stickerLastSyncAt." + hostKey, completedAt).putLong("stickerLastSyncAt", completedAt).apply();
								this.activity.saveServerUrl(serverUrl);
								if (serverSynced) {
									syncedHosts.add(hostKey);
									++totalServers;
									++syncedServers;
								}
							} catch (Exception serverError) {
								// try the next candidate; the last failure is reported if none succeeds
								lastServerError = serverError;
							}
						}
						// Dirty flags are cleared only when at least one host synced.
						if (syncedServers > 0) {
							this.activity.database.clearDirtyWhenAcked(syncTargets);
							String syncError = totalServers > syncedServers ? this.activity.pickLocalizedText("\u90e8\u5206\u670d\u52a1\u5668\u5931\u8d25", "Algunos servidores fallaron") : "";
							this.activity.prefs.edit().putString("stickerLastSyncError", syncError).apply();
						} else if (lastServerError != null) {
							// With no success, the last server error is rethrown; if no candidate
							// raised one, an IOException listing the candidates is thrown.
							throw lastServerError;
						} else {
							throw new IOException(this.activity.pickLocalizedText("\u516c\u7f51\u670d\u52a1\u5668\u548c\u5c40\u57df\u7f51\u90fd\u65e0\u6cd5\u8fde\u63a5\uff1a", "No se conecta por Internet ni por red local: ") + MainActivity.joinWithSlash(siteCandidates));
						}
					}
					catch (Exception caught) {
						this.activity.prefs.edit().putString("stickerLastSyncError", caught.getMessage() == null ? String.valueOf(caught) : caught.getMessage()).apply();
						String lower = caught.getMessage() == null ? "" : caught.getMessage().toLowerCase(Locale.ROOT);
						// Messages that mention password, 401 or 403 in any case skip the retry
						// job and post task 12 instead.
						if (!lower.contains("password") && !lower.contains("401") && !lower.contains("403")) {
							StickerSyncJobService.scheduleSync(this.activity);
						} else {
							// 登录或 token 问题不安排自动重试。
							this.activity.mainHandler.post(new MainActivityTask(this.activity, 12));
						}
						error = caught;
					}
				} finally {
					this.activity.stickerSyncRunning = false;
				}
					// The operation log gets an entry for each failure, and for successes only
					// when taken locations were requested.
					if (includeTaken || error != null) {
						String logText = error == null
							? "servers=" + syncedServers + " records=" + recordCount + " events=" + eventCount
							: String.valueOf(error.getMessage() == null ? error : error.getMessage());
						SQLiteOpenHelper helper = activity.database;
						String action = error == null ? "SYNC_OK" : "SYNC_FAIL";
						String deviceId = activity.getOrCreateDeviceId();
						try {
							StickerLocationDb.logOperation(
								helper.getWritableDatabase(),
								action,
								"",
								"",
								logText,
								deviceId);
						} catch (Exception ignored) {
							// a failed log entry must not affect the sync result
						}
					}
					// Posted even after a failure, carrying the counts reached before it.
					final SyncResultReporter reporter = new SyncResultReporter(
						this,
						error,
						syncedServers,
						totalServers,
						recordCount,
						eventCount,
						passCount
					);
					this.activity.mainHandler.post(reporter);
					return;
			}
			default: {
				try {
					// Date and crew are URL-encoded as query parameters; the frame's tertiary
					// field goes to sendRequest.
					String encodedDate = URLEncoder.encode(this.target, "UTF-8");
					String encodedCrew = URLEncoder.encode((String)((ImageFrame)this.payload).secondary, "UTF-8");
					String path = "/api/mobile-daily-delivery?date=" + encodedDate + "&crew=" + encodedCrew;
					String serverUrl = this.activity.getServerUrl();
					JSONObject response = this.activity.sendRequest(serverUrl, path, (String)((ImageFrame)this.payload).tertiary, null);
					// A reply without ok true, or without a record object, becomes an IOException
					// and takes the failure path.
					if (!response.optBoolean("ok", false)) {
						throw new IOException(response.optString("error", "\u8bfb\u53d6\u4eca\u65e5\u914d\u9001\u8bb0\u5f55\u5931\u8d25"));
					}
					JSONObject record = response.optJSONObject("record");
					if (record == null) {
						throw new IOException("\u670d\u52a1\u5668\u672a\u8fd4\u56de\u4eca\u65e5\u914d\u9001\u8bb0\u5f55");
					}
					this.activity.mainHandler.post(new ActionRunnable(this, record, 11, false));
				} catch (Exception error) {
					// Any exception, including encoding or network errors, is posted to the main
					// handler with the frame and session flag.
					this.activity.mainHandler.post(new SyncFailureRunnable(this, (ImageFrame)this.payload, error, this.includeTaken));
				} finally {
					// Runs on success and failure; resetRequested is cleared only when the cache
					// reports the request for this frame finished.
					if (this.activity.cache.finishRequest((ImageFrame)this.payload, System.currentTimeMillis())) {
						this.activity.resetRequested = false;
					}
				}
				return;
			}
		}
	}
}
