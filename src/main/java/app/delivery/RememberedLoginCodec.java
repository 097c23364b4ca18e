/*
 * Stores and restores a remembered login as one AES-GCM encrypted blob. writeRememberedLogin
 * serializes three text fields, a duration and a signing key, and encrypts them with fixed
 * associated data. It prefixes a format version and the IV. readRememberedLogin reverses that
 * layout, checks the authentication tag, and validates each decoded field before returning
 * credentials.
 */
package app.delivery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class RememberedLoginCodec {

	/**
	 * Authenticated with every blob, so decrypting under any other label fails the tag check.
	 */
	public static final byte[] loginAad =
		"example-delivery-login-v1".getBytes(StandardCharsets.UTF_8);

	public static byte[] writeRememberedLogin(
		ImageFrame login,
		String signingKey,
		SecretKey key)
		throws IOException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {

		// The signing key must be 4 to 128 characters, the same range the reader checks; a null
		// signingKey throws NullPointerException here instead.
		if (login == null
			|| signingKey.length() < 4
			|| signingKey.length() > 128
		) {
			throw new IllegalArgumentException("Invalid remembered delivery login");
		}

		ByteArrayOutputStream payloadBytes =
			new ByteArrayOutputStream();

		DataOutputStream payload =
			new DataOutputStream(payloadBytes);

		// The frame fields are cast to String, so a non-string value throws ClassCastException;
		// writeUTF puts a two-byte length before each string.
		payload.writeUTF((String) login.primary);
		payload.writeUTF((String) login.secondary);
		payload.writeUTF((String) login.tertiary);
		payload.writeLong(login.durationMs);
		payload.writeUTF(signingKey);
		payload.flush();

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

		cipher.init(Cipher.ENCRYPT_MODE, key);
		cipher.updateAAD(loginAad);

		byte[] encrypted =
			cipher.doFinal(payloadBytes.toByteArray());

		ByteArrayOutputStream stored =
			new ByteArrayOutputStream();

		DataOutputStream output =
			new DataOutputStream(stored);

		// Layout: a 4-byte version 1, the IV the cipher generated, then the ciphertext with its
		// 16-byte tag appended.
		output.writeInt(1);
		output.write(cipher.getIV());
		output.write(encrypted);
		output.flush();

		return stored.toByteArray();
	}

	public static LoginCredentials readRememberedLogin(
		byte[] stored,
		SecretKey key)
		throws IOException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException {

		// The 32-byte minimum is the 4-byte version plus the 12-byte IV plus the 16-byte tag,
		// which is a blob with no encrypted payload; the reader assumes a 12-byte IV.
		if (stored == null
			|| stored.length < 32
			|| stored.length > 4096
		) {
			throw new IllegalArgumentException("Invalid remembered delivery login");
		}

		DataInputStream input =
			new DataInputStream(
				new ByteArrayInputStream(stored));

		if (input.readInt() != 1) {
			throw new IllegalArgumentException("Unknown delivery login format");
		}

		byte[] iv = new byte[12];
		input.readFully(iv);

		// On a ByteArrayInputStream available() is the exact count of bytes left, so everything
		// after the IV is read as ciphertext.
		byte[] encrypted = new byte[input.available()];
		input.readFully(encrypted);

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

		cipher.init(
			Cipher.DECRYPT_MODE,
			key,
			new GCMParameterSpec(128, iv));

		cipher.updateAAD(loginAad);

		// doFinal throws AEADBadTagException, a BadPaddingException, if the key, IV, label or
		// bytes do not match.
		DataInputStream payload =
			new DataInputStream(
				new ByteArrayInputStream(
					cipher.doFinal(encrypted)));

		String account = payload.readUTF();
		String username = payload.readUTF();
		String tokenHash = payload.readUTF();
		long durationMs = payload.readLong();
		String signingKey = payload.readUTF();

		LoginCredentials login =
			new LoginCredentials(
				account,
				username,
				tokenHash,
				durationMs,
				signingKey);

		// Only two hard-coded accounts are accepted, each bound to one username. Any other account
		// gets an empty expected name, which the check below rejects.
		String expectedUsername;

		if ("tomas".equals(account)) {
			expectedUsername = "tomas-arroyo";
		} else if ("ramiro".equals(account)) {
			expectedUsername = "ramiro";
		} else {
			expectedUsername = "";
		}

		// The token hash must be exactly 64 lowercase hex characters. Bytes left after the signing
		// key are refused, so a blob with extra data fails even when its tag is valid.
		if (expectedUsername.length() == 0
			|| !expectedUsername.equals(username)
			|| !tokenHash.matches("[a-f0-9]{64}")
			|| durationMs <= 0L
			|| signingKey.length() < 4
			|| signingKey.length() > 128
			|| payload.available() != 0
		) {
			throw new IllegalArgumentException("Invalid remembered delivery login");
		}

		return login;
	}
}
