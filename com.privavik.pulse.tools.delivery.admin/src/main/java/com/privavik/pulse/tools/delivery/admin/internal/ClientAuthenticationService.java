package com.privavik.pulse.tools.delivery.admin.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts the login password with the public key that the server sent in its ping response, so
 * that only the server can read it.
 */
public class ClientAuthenticationService {

	private static final ClientAuthenticationService INSTANCE = new ClientAuthenticationService();

	private volatile PublicKey publicKey;

	public static ClientAuthenticationService getInstance() {
		return INSTANCE;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * The password encrypted with the server's key, Base64 encoded.
	 * 
	 * @throws IllegalStateException when no server key was received yet
	 */
	public String encode(String password) {
		PublicKey key = publicKey;
		if (key == null) {
			throw new IllegalStateException("The server's public key has not been received"); //$NON-NLS-1$
		}
		try {
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to encrypt the password", e); //$NON-NLS-1$
		}
	}
}
