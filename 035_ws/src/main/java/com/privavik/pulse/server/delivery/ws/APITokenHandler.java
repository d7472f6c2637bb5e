package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APITokenRequest;
import com.privavik.pulse.common.delivery.ws.api.APITokenResponse;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers api/token/request, the console's API token section: a new token for the logged-in
 * administrator, tied to the hash of the passphrase the administrator chose, kept in the
 * APITokenStore for the signing agent's and the API's logins.
 */
class APITokenHandler implements IWebServiceHandler<APITokenRequest> {

	public IDeliveryWebServiceResponse handle(APITokenRequest request, Map<String, byte[]> streams) throws Exception {
		APITokenResponse response = new APITokenResponse();
		String passphraseHash = request.getPassphraseHash();
		if (passphraseHash == null || passphraseHash.trim().length() == 0) {
			response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, "A passphrase is required for a token")); //$NON-NLS-1$
			return response;
		}
		response.setToken(APITokenStore.getInstance().issue(AdminLoginHandler.getUser(request), passphraseHash));
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
