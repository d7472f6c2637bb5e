package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningWorkErrorResponse;

import java.util.Map;
import java.util.logging.Level;

/**
 * Answers signing/error: the work that the agent took failed with the details it sends, which
 * go to the log and to the build that queued the work.
 */
class SigningWorkErrorHandler implements IWebServiceHandler<SigningWorkErrorRequest> {

	public IDeliveryWebServiceResponse handle(SigningWorkErrorRequest request, Map<String, byte[]> streams) throws Exception {
		SigningWorkErrorResponse response = new SigningWorkErrorResponse();
		DeliveryLog.io().log(Level.WARNING, "Signing work " + request.getWorkID() + " failed:\n" + request.getErrorDetails()); //$NON-NLS-1$ //$NON-NLS-2$
		if (!SigningService.getInstance().fail(request.getWorkID(), request.getErrorDetails()))
			return MetaAreaObjects.error(response, 0, "No signing work " + request.getWorkID() + " is in progress"); //$NON-NLS-1$ //$NON-NLS-2$
		return MetaAreaObjects.ok(response);
	}
}
