/*
 * Runnable driven by a SyncRunnable: mode 0 completes the delivery under the workflow mode from
 * the task's payload, other modes continue photo capture.
 */
package app.delivery;

public final class RetryTask implements Runnable {
	public final int mode;
	public final SyncRunnable task;

	public RetryTask(SyncRunnable task, int mode) {
		this.mode = mode;
		this.task = task;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				SyncRunnable parentTask = this.task;
				com.norveza.deliveryupload.MainActivity main = parentTask.activity;
				// The payload must be a String or the cast fails; anything but shipping, null
				// included, selects delivery.
				String workflowMode = (String) parentTask.payload;
				String originalMode = main.currentMode;
				String activeMode = "shipping".equals(workflowMode) ? "shipping" : "delivery";
				main.currentMode = activeMode;
				try {
					main.completeDelivery();
					break;
				} finally {
					// Restores the screen's mode even when completeDelivery throws.
					main.currentMode = originalMode;
				}
			default:
				com.norveza.deliveryupload.MainActivity.continuePhotoCapture(this.task.activity);
				break;
		}
	}
}
