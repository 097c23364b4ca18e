/*
 * Holds one outbox event as plain mutable public values with no checks; startSyncJob and
 * flushPendingSync read its taskKey to queue the upload.
 */
package app.delivery;

/**
 * One queued check event (a row of delivery_check_events): the task it belongs to, its id, the
 * JSON snapshot to send, and its retry state.
 */
public final class CachedUploadResponse {
    public String taskKey;
    public String eventId;
    public String payload;
    public int attemptCount;
    public long nextAttemptAt;
}
