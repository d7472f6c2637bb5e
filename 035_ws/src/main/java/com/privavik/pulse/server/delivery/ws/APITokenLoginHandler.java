package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AuthenticationKey;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenLoginResponse;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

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
		if (request.getTokenHash() == null)
			return MetaAreaObjects.error(response, SigningLoginHandler.TOKEN_REQUIRED,
					"This server needs an API token; request one in the admin console's API token section"); //$NON-NLS-1$
		String user = APITokenStore.getInstance().getUser(request.getTokenHash(), request.getPassphraseHash());
		if (user == null)
			return MetaAreaObjects.error(response, SigningLoginHandler.TOKEN_INVALID, "The token or the passphrase is not valid on this server"); //$NON-NLS-1$
		AuthenticationKey key = new AuthenticationKey();
		key.setKey(UUID.randomUUID().toString());
		key.setUser(user);
		key.setLoggedInAt(System.currentTimeMillis());
		key.setRestrictions(Arrays.asList(new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_API_USAGE),
				new AuthenticationRestriction(AuthenticationRestrictionType.AUTHORIZE_FILE_UPLOAD)));
		AdminLoginHandler.issue(key);
		response.setAuthentication(key);
		return MetaAreaObjects.ok(response);
	}
}
