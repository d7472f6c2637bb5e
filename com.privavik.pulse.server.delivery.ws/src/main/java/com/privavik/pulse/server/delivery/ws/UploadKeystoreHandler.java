package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeKeystore;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreRequest;
import com.privavik.pulse.common.delivery.ws.user.UploadKeystoreResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Status;

/**
 * Answers signing/java/settings, the keystore that signs third-party libraries: the stream
 * "keystore.jks" must open as a JKS keystore with the keystore password and hold a key under the
 * alias that the key password opens, else the request is refused with the reason. The keystore and
 * its passwords are kept under system-config/private (keystore.jks, keystore.properties); what the
 * console shows of it goes into server-runtime.xml (signing-keystore).
 */
class UploadKeystoreHandler implements IWebServiceHandler<UploadKeystoreRequest> {

	static final String KEYSTORE = ServerDataFiles.PRIVATE + "keystore.jks"; //$NON-NLS-1$
	static final String KEYSTORE_SETTINGS = ServerDataFiles.PRIVATE + "keystore.properties"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(UploadKeystoreRequest request, Map<String, byte[]> streams) throws Exception {
		UploadKeystoreResponse response = new UploadKeystoreResponse();
		byte[] keystore = streams.get("keystore.jks"); //$NON-NLS-1$
		if (keystore == null)
			return MetaAreaObjects.error(response, -1, "No keystore was sent"); //$NON-NLS-1$
		String password = request.getKeystorePassword() == null ? "" : request.getKeystorePassword(); //$NON-NLS-1$
		String keyPassword = request.getSigningKeyPassword() == null ? password : request.getSigningKeyPassword();
		Key key;
		try {
			KeyStore store = KeyStore.getInstance("JKS"); //$NON-NLS-1$
			store.load(new ByteArrayInputStream(keystore), password.toCharArray());
			key = request.getSigningKeyAlias() == null ? null : store.getKey(request.getSigningKeyAlias(), keyPassword.toCharArray());
		} catch (Exception e) {
			return MetaAreaObjects.error(response, -1, "Unable to open the keystore " + request.getKeystoreFilename() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (key == null)
			return MetaAreaObjects.error(response, -1, "The keystore " + request.getKeystoreFilename() + " holds no key under the alias " //$NON-NLS-1$ //$NON-NLS-2$
					+ request.getSigningKeyAlias());

		MetaStore.getInstance().writeFile(KEYSTORE, keystore);
		Properties settings = new Properties();
		settings.setProperty("keystore.filename", request.getKeystoreFilename()); //$NON-NLS-1$
		settings.setProperty("keystore.password", password); //$NON-NLS-1$
		settings.setProperty("key.alias", request.getSigningKeyAlias()); //$NON-NLS-1$
		settings.setProperty("key.password", keyPassword); //$NON-NLS-1$
		settings.setProperty("key.expires", String.valueOf(request.getSigningKeyExpiresOn())); //$NON-NLS-1$
		if (request.getTsaURL() != null)
			settings.setProperty("tsa.url", request.getTsaURL()); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		settings.store(out, null);
		MetaStore.getInstance().writeFile(KEYSTORE_SETTINGS, out.toByteArray());

		ServerRuntimeKeystore shown = new ServerRuntimeKeystore();
		shown.setFilename(request.getKeystoreFilename());
		shown.setKeyAlias(request.getSigningKeyAlias());
		shown.setExpiresOn(request.getSigningKeyExpiresOn());
		shown.setUsesTSAURL(request.getTsaURL() != null);
		ServerRuntime runtime = ServerDataFiles.readServerRuntime();
		runtime.setSigningKeystore(shown);
		ServerDataFiles.writeServerRuntime(runtime);
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
