package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportResponse;

import java.util.Map;

/**
 * Answers /support/bundle/delete: each listed assistance request is marked deleted (a new version
 * of its description) and its bundle removed.
 */
class DeleteSupportHandler implements IWebServiceHandler<DeleteSupportRequest> {

	public IDeliveryWebServiceResponse handle(DeleteSupportRequest request, Map<String, byte[]> streams) throws Exception {
		DeleteSupportResponse response = new DeleteSupportResponse();
		response.setStatus(SupportBundles.change(request.getBundlesToDelete(), request.getAuthentication().getUser(), "Deleted", //$NON-NLS-1$
				bundle -> bundle.setDeleted(true)));
		if (request.getBundlesToDelete() != null)
			for (String id : request.getBundlesToDelete())
				MetaStore.getInstance().getFile(SupportBundles.ZIPS + id + ".zip").delete(); //$NON-NLS-1$
		return response;
	}
}
