package app.delivery;

import com.norveza.deliveryupload.MainActivity;

/**
 * Posted to the main handler by SyncRunnable, it shows a sticker sync's outcome from the error and
 * counts that run gathered.
 */
public final class SyncResultReporter
implements Runnable {
	public final SyncRunnable task;
	public final Exception error;
	public final int syncedServers;
	public final int totalServers;
	public final int recordCount;
	public final int eventCount;
	public final int passCount;

	public SyncResultReporter(SyncRunnable task, Exception error, int syncedServers, int totalServers, int recordCount, int eventCount, int passCount) {
		this.task = task;
		this.error = error;
		this.syncedServers = syncedServers;
		this.totalServers = totalServers;
		this.recordCount = recordCount;
		this.eventCount = eventCount;
		this.passCount = passCount;
	}

	@Override
	public final void run() {
		MainActivity activity = this.task.activity;
		// The sync panel and status are refreshed only while the activity is on stage 2.
		if (activity.stage == 2) {
			activity.refreshSyncPanel();
		}
		activity = this.task.activity;
		if (activity.stage == 2) {
			// With 2 of 2 servers and 37 records the status reads "OK 2/2 +37"; Math.max keeps the
			// denominator at least 1.
			activity.refreshSyncStatus(this.error == null ? activity.pickLocalizedText("\u5df2\u540c\u6b65 ", "OK ") + this.syncedServers + "/" + Math.max(1, this.totalServers) + " +" + this.recordCount : activity.pickLocalizedText("\u5931\u8d25", "Error"));
		}
		// A full message with event and pass counts, or the error text, appears only for syncs
		// that requested taken locations.
		if (this.task.includeTaken) {
			if (this.error == null) {
				activity.showMessage(activity.pickLocalizedText("\u8d34\u7eb8\u4f4d\u7f6e\u5df2\u540c\u6b65\u670d\u52a1\u5668\uff1a", "Ubicaciones sincronizadas: ") + this.syncedServers + "/" + Math.max(1, this.totalServers) + " +" + this.recordCount + " /E" + this.eventCount + " / " + this.passCount);
			} else {
				activity.showMessage(activity.pickLocalizedText("\u8d34\u7eb8\u540c\u6b65\u5931\u8d25\uff1a", "Error de sincronizaci\u00f3n: ") + this.error.getMessage());
			}
		}
	}
}
