package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningFinalizeWorkResponse;

import java.io.File;
import java.util.Map;

/**
 * Answers signing/finalize: the agent's upload (UploadStore) is the signed result of the work it
 * took, which the SigningService hands to the build that queued the work.
 */
class SigningFinalizeWorkHandler implements IWebServiceHandler<SigningFinalizeWorkRequest> {

	public IDeliveryWebServiceResponse handle(SigningFinalizeWorkRequest request, Map<String, byte[]> streams) throws Exception {
		SigningFinalizeWorkResponse response = new SigningFinalizeWorkResponse();
		File signed = UploadStore.getInstance().getFile(request.getUploadID());
		if (signed == null)
			return MetaAreaObjects.error(response, 0, "No finished upload for " + request.getUploadID()); //$NON-NLS-1$
		if (!SigningService.getInstance().finish(request.getWorkID(), signed))
			return MetaAreaObjects.error(response, 0, "No signing work " + request.getWorkID() + " is in progress"); //$NON-NLS-1$ //$NON-NLS-2$
		return MetaAreaObjects.ok(response);
	}
}
