/*
 * Mutable holder mirroring one database row, with no logic; dirty and syncedTargets carry sync
 * state for the code that reads and writes it.
 */
package app.delivery;

/**
 * One sticker on a shelf (a row of sticker_locations): the RUT, the sticker and shelf position,
 * when it was put up or taken off, and which servers already have it.
 */
public final class PendingLocation {
    public long id;
    public String taxNo;
    public String stickerNo;
    public String shelfPosition;
    public String photoPath;
    public long updatedAt;
    public long takenAt;
    public int dirty;
    public String syncedTargets;
}
