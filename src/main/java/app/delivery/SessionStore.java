/*
 * Keeps one login session and the tickets of requests made under it, and decides whether a late
 * response may still be applied. Every method is synchronized on the store, so the session, the
 * latest ticket and the open request change together. Tickets are compared by reference, and each
 * issue creates a distinct object.
 */
package app.delivery;

/**
 * The delivery login's session, and the tickets of the requests made under it. A response is
 * used only while its session is still the stored, unexpired one; a today's-deliveries response
 * only when no newer request was issued since.
 */
public final class SessionStore {
    private ImageFrame session;
    private ImageFrame latestTicket;
    private ImageFrame openRequest;

    public synchronized void storeSession(String userId, String crewKey, String token, long expiresAt, long now) {
        // A session already expired when stored is not kept. Storing also voids the latest ticket,
        // so answers to requests issued before it fail isCurrent.
        session = expiresAt > now ? new ImageFrame(userId, crewKey, token, expiresAt) : null;
        latestTicket = null;
    }

    public synchronized void clear() {
        session = null;
        latestTicket = null;
    }

    /** The stored session while it lasts, else null. */
    public synchronized ImageFrame current(long now) {
        // Expiry is exclusive: when now equals the expiry time, the session counts as gone.
        return session != null && now < session.durationMs ? session : null;
    }

    public synchronized boolean isSessionValid(ImageFrame frame, long now) {
        ImageFrame live = current(now);
        // Tokens are compared with equals, so a ticket copied from the session stays valid until
        // the session expires or is replaced by one with another token.
        return live != null && frame != null && live.tertiary.equals(frame.tertiary);
    }

    /** A ticket for a new request under the session; it makes every earlier ticket stale. */
    public synchronized ImageFrame issueTicket(long now) {
        ImageFrame live = current(now);
        // Example: ticket A is issued, then ticket B; isCurrent(A) is now false even though both
        // copy the same session.
        latestTicket = live == null ? null : new ImageFrame((String) live.primary, (String) live.secondary, (String) live.tertiary, live.durationMs);
        return latestTicket;
    }

    /** Whether the answer to this request may be used: it is the newest one, under a live session. */
    public synchronized boolean isCurrent(ImageFrame ticket, long now) {
        return ticket != null && ticket == latestTicket && isSessionValid(ticket, now);
    }

    /** The today's-deliveries request under this ticket is sent; it is out until finishRequest. */
    public synchronized void startRequest(ImageFrame ticket) {
        openRequest = ticket;
    }

    /** Ends a today's-deliveries request, answered or failed: true unless a newer one is still out. */
    public synchronized boolean finishRequest(ImageFrame ticket, long now) {
        // Finishing an older ticket while a newer one is out leaves openRequest set and returns
        // false.
        if (ticket == openRequest) openRequest = null;
        return openRequest == null;
    }
}
