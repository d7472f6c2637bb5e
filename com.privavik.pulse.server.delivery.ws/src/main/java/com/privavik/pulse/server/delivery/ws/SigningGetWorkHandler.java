package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.ws.AuthenticationRestriction.AuthenticationRestrictionType;
import com.privavik.pulse.common.delivery.ws.ClientAuthorization;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.signing.SignerCapabilities;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningGetWorkResponse;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;

/**
 * Answers signing/work, the agent's long poll. "signing-configured" goes with the answer when the
 * console set installer signing (server-runtime.xml), "registered-on-server" when the agent's key
 * is that of a login of this run (otherwise the agent logs in again). A registered agent of a
 * configured server waits up to the request's time-out for work of its capabilities; the work
 * comes with the addresses of its artifact and signing tool.
 */
class SigningGetWorkHandler implements IWebServiceHandler<SigningGetWorkRequest> {

	public IDeliveryWebServiceResponse handle(SigningGetWorkRequest request, Map<String, byte[]> streams) throws Exception {
		SigningService signing = SigningService.getInstance();
		SigningGetWorkResponse response = new SigningGetWorkResponse();
		response.setStatus(Status.OK_STATUS);
		if (signing.isSigningConfigured())
			response.setSigningInformation(new FlagValue());
		Set<SignerCapabilities> capabilities = null;
		if (AdminLoginHandler.authorize(request, AuthenticationRestrictionType.AUTHORIZE_SIGNING_SERVICE) == ClientAuthorization.AUTHORIZED)
			capabilities = signing.getCapabilities(request.getAuthentication().getKey());
		if (capabilities == null)
			return response;
		response.setRegisteredOnServer(new FlagValue());
		if (!response.hasSigningInformation())
			return response;
		SigningService.Work work = signing.take(capabilities, request.getTimeOut() * 1000L);
		if (work != null) {
			response.setWorkID(work.getId());
			response.setDownloadURI(signing.getRetrieveURI(work, SigningService.ARTIFACT));
			response.setJarToUseURI(signing.getRetrieveURI(work, SigningService.TOOL));
			response.setClassEntryPoint(work.getEntryPoint());
			response.setArguments(work.getArguments());
		}
		return response;
	}
}
