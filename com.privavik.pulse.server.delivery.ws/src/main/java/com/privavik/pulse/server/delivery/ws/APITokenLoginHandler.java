package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginResponse;

import java.util.Map;

/**
 * Answers api/token/login, an outside caller's login with the hashes of an API token made in the
 * console and of its passphrase, as the signing agent logs in (APITokenStore): without a token it
 * is refused with TOKEN_REQUIRED, with one that the store does not hold with TOKEN_INVALID.
 * Otherwise the caller gets a key of the token's administrator for the API requests and the
 * uploads they take.
 */
class APITokenLoginHandler implements IWebServiceHandler<APITokenLoginRequest> {

	public IDeliveryWebServiceResponse handle(APITokenLoginRequest request, Map<String, byte[]> streams) throws Exception {
		APITokenLoginResponse response = new APITokenLoginResponse();
		String user = APITokenStore.getInstance().login(response, request.getTokenHash(), request.getPassphraseHash());
		if (user == null)
			return response;
		response.setAuthentication(AdminLoginHandler.issue(user, AuthenticationRestrictionType.AUTHORIZE_API_USAGE));
		return MetaAreaObjects.ok(response);
	}
}
