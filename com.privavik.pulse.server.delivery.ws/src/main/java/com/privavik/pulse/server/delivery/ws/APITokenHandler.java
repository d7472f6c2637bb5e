package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;

import java.util.Map;

/**
 * Answers api/token/request, the console's API token section: a new token for the logged-in
 * administrator, tied to the hash of the passphrase the administrator chose, kept in the
 * APITokenStore for the signing agent's and the API's logins.
 */
class APITokenHandler implements IWebServiceHandler<APITokenRequest> {

	public IDeliveryWebServiceResponse handle(APITokenRequest request, Map<String, byte[]> streams) throws Exception {
		APITokenResponse response = new APITokenResponse();
		String passphraseHash = request.getPassphraseHash();
		if (passphraseHash == null || passphraseHash.trim().length() == 0)
			return MetaAreaObjects.error(response, 0, "A passphrase is required for a token"); //$NON-NLS-1$
		response.setToken(APITokenStore.getInstance().issue(AdminLoginHandler.getUser(request), passphraseHash));
		return MetaAreaObjects.ok(response);
	}
}
