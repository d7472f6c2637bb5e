/*
 * Sets one status on each listed assistance request through SupportBundles.change, committing
 * every change as a new version under the calling user, with the status label as its comment.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusResponse;

import java.util.Map;

/**
 * Answers /support/bundle/status: the listed assistance requests get the request's status.
 */
class SupportChangeStatusHandler implements IWebServiceHandler<SupportChangeStatusRequest> {

	public IDeliveryWebServiceResponse handle(SupportChangeStatusRequest request, Map<String, byte[]> streams) throws Exception {
		SupportChangeStatusResponse response = new SupportChangeStatusResponse();
		// A missing status is refused before any bundle is read, since its label names each
		// committed version.
		if (request.getStatus() == null)
			return MetaAreaObjects.error(response, -1, "No status was sent"); //$NON-NLS-1$
		response.setStatus(SupportBundles.change(request.getSupportIds(), request.getAuthentication().getUser(),
				request.getStatus().getLabel(), bundle -> bundle.setStatus(request.getStatus())));
		return response;
	}
}
