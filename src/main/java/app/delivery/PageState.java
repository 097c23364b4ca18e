/*
 * Collects the counts and outcome of one pass over pending uploads; only maxPages is fixed here,
 * and the code running the pass fills in the rest.
 */
package app.delivery;

import java.util.ArrayList;

/**
 * The outcome of one pass over the pending photos: how many were pending, the ones sent, the
 * successes and failures, and whether to try again later.
 */
public final class PageState {
    public final int maxPages;
    /**
     * The list starts empty and is never replaced, only filled.
     */
    public final ArrayList<PendingUpload> pages = new ArrayList<>();
    public int current;
    public int total;
    /** Set when the pass should be retried later (network down or a failure that may pass). */
    public boolean complete;
    public String lastError;

    public PageState(int pendingCount) {
        this.maxPages = pendingCount;
    }
}
