/*
 * Mutable holder mirroring one database row, with no logic; attemptCount, error and
 * permanentFailure record how earlier sends went.
 */
package app.delivery;

/**
 * One photo waiting to go to the server (a row of pending_uploads). The note carries the
 * delivery-check tag that writeDeliveryMetadata turns into form fields.
 */
public final class PendingUpload {
    public long id;
    public String date;
    public String driverName;
    public String fileName;
    public String mimeType;
    public String filePath;
    public String note;
    public String error;
    public int attemptCount;
    public boolean permanentFailure;
}
