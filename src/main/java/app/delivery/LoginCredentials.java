/*
 * Immutable holder: the constructor sets all five values once, in the order of its parameters, and
 * nothing here checks or changes them.
 */
package app.delivery;

/**
 * A remembered login read back from its encrypted form: the account, its crew, the session token,
 * when the token expires, and the password.
 */
public final class LoginCredentials {
    public final String account;
    public final String username;
    public final String tokenHash;
    public final long durationMs;
    public final String signingKey;

    /**
     * Arguments are stored exactly as given, nulls included.
     */
    public LoginCredentials(String account, String username, String tokenHash, long durationMs, String signingKey) {
        this.account = account;
        this.username = username;
        this.tokenHash = tokenHash;
        this.durationMs = durationMs;
        this.signingKey = signingKey;
    }
}
