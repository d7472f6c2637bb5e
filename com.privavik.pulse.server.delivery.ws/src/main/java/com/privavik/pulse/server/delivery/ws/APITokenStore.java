package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * The API tokens that administrators request in the console (api/token/request), one per
 * administrator, in "api-tokens.properties" of the data folder: the administrator's id, then the
 * token's hash and the passphrase's hash. Clients log in with both hashes (signing/login, and the
 * API's token login): the token's hash is MD5 of the token and the salt, the passphrase's hash MD5
 * of the passphrase and the salt, the console having hashed the passphrase already.
 */
public class APITokenStore {

	static final String SALT = "flavor-the-mix"; //$NON-NLS-1$
	private static final String TOKENS = "api-tokens.properties"; //$NON-NLS-1$
	private static final APITokenStore instance = new APITokenStore();
	private final SecureRandom random = new SecureRandom();

	public static APITokenStore getInstance() {
		return instance;
	}

	private File getFile() {
		return new File(MetaStore.getDataFolder(), TOKENS);
	}

	private Properties load() throws IOException {
		Properties tokens = new Properties();
		File file = getFile();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				tokens.load(in);
			}
		}
		return tokens;
	}

	/**
	 * Makes a new token for the administrator, in place of the one made before.
	 *
	 * @return the token, which the store keeps only as its hash
	 */
	public synchronized String issue(String user, String passphraseHash) throws IOException {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = BinarySignatureService.convertToHex(bytes);
		Properties tokens = load();
		tokens.setProperty(user, hash(token) + " " + passphraseHash); //$NON-NLS-1$
		try (OutputStream out = new FileOutputStream(getFile())) {
			tokens.store(out, "API tokens: administrator = token hash, passphrase hash"); //$NON-NLS-1$
		}
		return token;
	}

	/**
	 * @return the administrator whose token and passphrase have these hashes, or null
	 */
	public synchronized String getUser(String tokenHash, String passphraseHash) throws IOException {
		if (tokenHash == null || passphraseHash == null)
			return null;
		Properties tokens = load();
		for (String user : tokens.stringPropertyNames()) {
			if (tokens.getProperty(user).equals(tokenHash + " " + passphraseHash)) //$NON-NLS-1$
				return user;
		}
		return null;
	}

	/**
	 * The administrator of a login with the hashes of an API token and its passphrase
	 * (signing/login, api/token/login).
	 *
	 * @return null, with the error set on the response, without a token (TOKEN_REQUIRED) or for
	 *         one that the store does not hold (TOKEN_INVALID)
	 */
	String login(AbstractDeliveryWebServiceResponse response, String tokenHash, String passphraseHash) throws IOException {
		if (tokenHash == null) {
			MetaAreaObjects.error(response, SigningLoginHandler.TOKEN_REQUIRED,
					"This server needs an API token; request one in the admin console's API token section"); //$NON-NLS-1$
			return null;
		}
		String user = getUser(tokenHash, passphraseHash);
		if (user == null)
			MetaAreaObjects.error(response, SigningLoginHandler.TOKEN_INVALID, "The token or the passphrase is not valid on this server"); //$NON-NLS-1$
		return user;
	}

	static String hash(String value) {
		return BinarySignatureService.calculateHexedMD5((value + SALT).getBytes(StandardCharsets.UTF_8));
	}
}
