/*
 * Checks that RememberedLoginCodec turns a login back into LoginCredentials only when its fields
 * pass the codec's rules, and that an altered blob or a blob read with another key is rejected.
 * Every round trip makes a fresh 256-bit AES key, writes an ImageFrame with a password under it
 * and reads it straight back, so a refusal may come from either the write or the read.
 */
package app.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.crypto.AEADBadTagException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Test;

/** The remembered login reads back only for a known user of its own crew, a 64-hex token and a live expiry. */
public class RememberedLoginCodecTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Each call yields an independent random key, which the foreign-key case below relies on.
     */
    private static SecretKey key() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    /**
     * The fields come back under other names: user as account, crew as username, token as
     * tokenHash, expiresAt as durationMs, and the password as signingKey.
     */
    private static LoginCredentials roundTrip(String user, String crew, String token, long expiresAt) throws Exception {
        SecretKey key = key();
        byte[] blob = RememberedLoginCodec.writeRememberedLogin(new ImageFrame(user, crew, token, expiresAt), "secret-pw", key);
        return RememberedLoginCodec.readRememberedLogin(blob, key);
    }

    @Test
    public void aKnownUserComesBackWhole() throws Exception {
        LoginCredentials login = roundTrip("tomas", "tomas-arroyo", TOKEN, 1234L);
        assertEquals("tomas", login.account);
        assertEquals("tomas-arroyo", login.username);
        assertEquals(TOKEN, login.tokenHash);
        assertEquals(1234L, login.durationMs);
        assertEquals("secret-pw", login.signingKey);
    }

    @Test
    public void unknownUsersWrongCrewsBadTokensAndNoExpiryAreRefused() {
        // In order: a user the codec doesn't accept, a user paired with another user's crew, an
        // upper-case token, a 63-character token and a zero expiry.
        assertThrows(IllegalArgumentException.class, () -> roundTrip("pedro", "pedro", TOKEN, 1234L));
        assertThrows(IllegalArgumentException.class, () -> roundTrip("ramiro", "tomas-arroyo", TOKEN, 1234L));
        assertThrows(IllegalArgumentException.class, () -> roundTrip("tomas", "tomas-arroyo", TOKEN.toUpperCase(), 1234L));
        assertThrows(IllegalArgumentException.class, () -> roundTrip("tomas", "tomas-arroyo", TOKEN.substring(1), 1234L));
        assertThrows(IllegalArgumentException.class, () -> roundTrip("tomas", "tomas-arroyo", TOKEN, 0L));
    }

    @Test
    public void aTamperedOrForeignBlobIsRefused() throws Exception {
        SecretKey key = key();
        byte[] blob = RememberedLoginCodec.writeRememberedLogin(new ImageFrame("ramiro", "ramiro", TOKEN, 99L), "secret-pw", key);
        byte[] tampered = blob.clone();
        // Flipping one bit of the last byte is enough for the authenticated decryption to reject
        // the whole blob.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> RememberedLoginCodec.readRememberedLogin(tampered, key));
        // key() here makes a new random key, not the one the blob was written with.
        assertThrows(AEADBadTagException.class, () -> RememberedLoginCodec.readRememberedLogin(blob, key()));
        // Eight zero bytes fail with IllegalArgumentException rather than with a tag failure.
        assertThrows(IllegalArgumentException.class, () -> RememberedLoginCodec.readRememberedLogin(new byte[8], key));
    }
}
