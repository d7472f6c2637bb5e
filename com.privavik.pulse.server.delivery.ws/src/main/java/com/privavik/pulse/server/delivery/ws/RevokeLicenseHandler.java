/*
 * Revokes one machine's licence within the licence group the request names, through
 * LicensesServices, and answers OK once that call returns. A request naming no group gets an error
 * with code -1, and nothing is revoked.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.RevokeLicenseResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers licenses/revoke: the machine's licence of the licence group that the request names
 * (its license-id) is revoked in metrics/revoked-licenses.xml.
 */
class RevokeLicenseHandler implements IWebServiceHandler<RevokeLicenseRequest> {

	public IDeliveryWebServiceResponse handle(RevokeLicenseRequest request, Map<String, byte[]> streams) throws Exception {
		RevokeLicenseResponse response = new RevokeLicenseResponse();
		if (request.getLicenseGroup() == null)
			return MetaAreaObjects.error(response, -1, "No licence group was named"); //$NON-NLS-1$
		// The machine id is passed on without a check here. If the revocation throws, handle exits
		// before the OK status is set.
		LicensesServices.getInstance().revokeMachine(request.getLicenseGroup(), request.getMachineId());
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
