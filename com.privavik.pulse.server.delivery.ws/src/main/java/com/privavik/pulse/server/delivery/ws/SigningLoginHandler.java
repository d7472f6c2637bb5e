package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningLoginResponse;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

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
		String user = APITokenStore.getInstance().login(response, request.getTokenHash(), request.getPassphraseHash());
		if (user == null)
			return response;
		Set<SignerCapabilities> capabilities = request.getCapabilities() == null ? Collections.<SignerCapabilities> emptySet() : request.getCapabilities();
		response.setAuthentication(SigningService.getInstance().login(request.getClientUUID(), request.getOperatingSystem(), capabilities, user));
		response.setServerVersion(AdminLoginHandler.getServerVersion().toString());
		return MetaAreaObjects.ok(response);
	}
}
