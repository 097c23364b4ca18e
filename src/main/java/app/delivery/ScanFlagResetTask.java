/*
 * Clears the activity's promptPending flag; both kinds do the same, so the task can serve as the
 * focus listener and as the delayed timeout, and running it twice is harmless.
 */
package app.delivery;

public final class ScanFlagResetTask implements Runnable {
    public final int kind;
    public final StickerScanStarter owner;

    public ScanFlagResetTask(StickerScanStarter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.activity.promptPending = false;
                break;
            default:
                this.owner.activity.promptPending = false;
                break;
        }
    }
}
