package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers signing/login, the signing agent's login with the hashes of an API token and its
 * passphrase (APITokenStore): without a token it is refused with TOKEN_REQUIRED, with one that the
 * store does not hold with TOKEN_INVALID, and the agent then asks its user for a token. Otherwise
 * the agent is registered with its operating system and capabilities (SigningService) and gets a
 * key for the signing requests and uploads, and the server's version.
 */
class SigningLoginHandler implements IWebServiceHandler<SigningLoginRequest> {

	static final int TOKEN_REQUIRED = -1250;
	static final int TOKEN_INVALID = -1251;

	public IDeliveryWebServiceResponse handle(SigningLoginRequest request, Map<String, byte[]> streams) throws Exception {
		SigningLoginResponse response = new SigningLoginResponse();
		if (request.getTokenHash() == null)
			return failed(response, TOKEN_REQUIRED, "This server needs an API token; request one in the admin console's API token section"); //$NON-NLS-1$
		String user = APITokenStore.getInstance().getUser(request.getTokenHash(), request.getPassphraseHash());
		if (user == null)
			return failed(response, TOKEN_INVALID, "The token or the passphrase is not valid on this server"); //$NON-NLS-1$
		Set<SignerCapabilities> capabilities = request.getCapabilities() == null ? Collections.<SignerCapabilities> emptySet() : request.getCapabilities();
		response.setAuthentication(SigningService.getInstance().login(request.getClientUUID(), request.getOperatingSystem(), capabilities, user));
		response.setServerVersion(AuthenticationRestriction.calculateServerVersion(AdminLoginHandler.PLUGIN_ID, "com.privavik.pulse.server.delivery").toString()); //$NON-NLS-1$
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	private static SigningLoginResponse failed(SigningLoginResponse response, int code, String message) {
		response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, code, message, null));
		return response;
	}
}
