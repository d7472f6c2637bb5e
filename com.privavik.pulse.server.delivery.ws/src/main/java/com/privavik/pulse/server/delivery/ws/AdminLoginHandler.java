package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse.AdminLoginError;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplication;
import com.privavik.pulse.server.delivery.model.PersistentUser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

/**
 * Logs a user of the console in: the administrator that server.conf sets (pulse.admin.user,
 * pulse.admin.password), a system admin, or a system admin of the UserStore, whose password is
 * kept hashed (its other users get no key: INVALID_USER). The console sends the password
 * encrypted with the public key of the version check. The keys handed out are kept in the data
 * folder (system-config/private/keys/, a file per key), so that they pass after a restart too;
 * authenticated requests must carry one of them.
 */
class AdminLoginHandler implements IWebServiceHandler<AdminLoginRequest> {

	static final String ADMIN_USER = "pulse.admin.user"; //$NON-NLS-1$
	static final String ADMIN_PASSWORD = "pulse.admin.password"; //$NON-NLS-1$
	static final String PLUGIN_ID = "com.privavik.pulse.server.delivery.ws"; //$NON-NLS-1$
	private static final String KEYS = ServerDataFiles.PRIVATE + "keys/"; //$NON-NLS-1$

	private static KeyPair keyPair;
	private static final Map<String, AuthenticationKey> issuedKeys = new ConcurrentHashMap<String, AuthenticationKey>();

	static synchronized PublicKey getPublicKey() {
		return getKeyPair().getPublic();
	}

	private static synchronized KeyPair getKeyPair() {
		if (keyPair == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); //$NON-NLS-1$
				generator.initialize(2048);
				keyPair = generator.generateKeyPair();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return keyPair;
	}

	/**
	 * Checks the request's key against the keys handed out here, then (on the issued copy) its
	 * restrictions and the client's version.
	 */
	static ClientAuthorization authorize(AuthenticatedWebServiceRequest<?> request, AuthenticationRestrictionType restriction) {
		AuthenticationKey issued = getIssuedKey(request);
		if (issued == null)
			return ClientAuthorization.UNAUTHORIZED;
		return issued.isAuthorized(restriction, request);
	}

	/**
	 * Hands out a key of the user for another login (signing agent, API token), kept so that
	 * authorize passes it: restricted to the requests of the restriction and to file uploads.
	 */
	static AuthenticationKey issue(String user, AuthenticationRestrictionType restriction) throws IOException {
		AuthenticationKey key = new AuthenticationKey();
		key.setKey(UUID.randomUUID().toString());
		key.setUser(user);
		key.setLoggedInAt(System.currentTimeMillis());
		key.setRestrictions(Arrays.asList(new AuthenticationRestriction(restriction),
				new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD)));
		keep(key);
		return key;
	}

	/**
	 * Keeps the key for this run and, in a file named by its hash, for the runs after it.
	 */
	private static void keep(AuthenticationKey key) throws IOException {
		issuedKeys.put(key.getKey(), key);
		MetaStore.getInstance().writeObject(keyFile(key.getKey()), key);
	}

	private static String keyFile(String key) {
		return KEYS + APITokenStore.hash(key) + ".xml"; //$NON-NLS-1$
	}

	/**
	 * @return the server's version, as the logins answer it and exports record it
	 */
	static Version getServerVersion() {
		return AuthenticationRestriction.calculateServerVersion(PLUGIN_ID, "com.privavik.pulse.server.delivery"); //$NON-NLS-1$
	}

	/**
	 * @return the user of the handed-out key that the request carries, or null
	 */
	static String getUser(AuthenticatedWebServiceRequest<?> request) {
		AuthenticationKey issued = getIssuedKey(request);
		return issued == null ? null : issued.getUser();
	}

	private static AuthenticationKey getIssuedKey(AuthenticatedWebServiceRequest<?> request) {
		AuthenticationKey sent = request.getAuthentication();
		return sent == null || sent.getKey() == null ? null : issuedKeys.computeIfAbsent(sent.getKey(), key -> {
			try {
				// handed out before a restart
				return MetaStore.getInstance().readObject(keyFile(key), AuthenticationKey.class);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	private static String getConfigFile() {
		return System.getProperty(DeliveryServerApplication.VM_CONFIG_FILE_PROPERTY, DeliveryServerApplication.CONFIG_FILE);
	}

	static Properties readConfig() throws IOException {
		Properties config = new Properties();
		InputStream in = new FileInputStream(getConfigFile());
		try {
			config.load(in);
		} finally {
			in.close();
		}
		return config;
	}

	/**
	 * @return the administrator's id as set in server.conf, lower-cased; empty when none is set
	 */
	static String getAdminUser(Properties config) {
		return config.getProperty(ADMIN_USER, "").trim().toLowerCase(); //$NON-NLS-1$
	}

	public IDeliveryWebServiceResponse handle(AdminLoginRequest request, Map<String, byte[]> streams) throws Exception {
		String configFile = getConfigFile();
		Properties config = readConfig();
		String user = getAdminUser(config);
		String password = config.getProperty(ADMIN_PASSWORD, ""); //$NON-NLS-1$
		AdminLoginResponse response = new AdminLoginResponse();
		PersistentUser stored = user.equals(request.getUsername()) ? null : UserStore.find(request.getUsername());
		if (stored == null) {
			if (user.length() == 0 || password.length() == 0)
				return failed(response, AdminLoginError.AUTHENTICATION_NOT_AVAILABLE, "No administrator account is set in " + configFile); //$NON-NLS-1$
			if (!user.equals(request.getUsername()))
				return failed(response, AdminLoginError.INVALID_USER, "Unknown user " + request.getUsername()); //$NON-NLS-1$
		}

		Cipher cipher = Cipher.getInstance(getKeyPair().getPrivate().getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
		String sent = new String(cipher.doFinal(Base64.getDecoder().decode(request.getPassword())), StandardCharsets.UTF_8);
		if (stored == null ? !password.equals(sent) : !UserStore.hash(sent).equals(stored.getPassword()))
			return failed(response, AdminLoginError.INVALID_PASSWORD, "Wrong password for " + request.getUsername()); //$NON-NLS-1$
		// a key without restrictions passes every admin request: a user who is no system admin gets none
		if (stored != null && !stored.isSystemAdmin())
			return failed(response, AdminLoginError.INVALID_USER, request.getUsername() + " is not an administrator of this server"); //$NON-NLS-1$

		AuthenticationKey key = new AuthenticationKey();
		key.setKey(UUID.randomUUID().toString());
		key.setUser(request.getUsername());
		key.setLoggedInAt(System.currentTimeMillis());
		keep(key);
		response.setAuthentication(key);
		response.setSystemAdmin(stored == null || stored.isSystemAdmin());
		response.setServerVersion(getServerVersion());
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	private static AdminLoginResponse failed(AdminLoginResponse response, AdminLoginError error, String message) {
		response.setStatus(new Status(IStatus.ERROR, PLUGIN_ID, error.code(), message, null));
		return response;
	}
}
