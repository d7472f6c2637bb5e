package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionRequest;
import com.privavik.pulse.common.delivery.ws.pack.DeleteSoftwarePackVersionResponse;

import java.util.Map;

/**
 * Answers pack/version/delete: uninstalls one version of a pack (SoftwarePackStore), refused with
 * PACK_VERSION_STILL_IN_USE while a delivery package is based on it; then the consoles sync.
 */
class DeleteSoftwarePackVersionHandler implements IWebServiceHandler<DeleteSoftwarePackVersionRequest> {

	public IDeliveryWebServiceResponse handle(DeleteSoftwarePackVersionRequest request, Map<String, byte[]> streams) throws Exception {
		DeleteSoftwarePackVersionResponse response = new DeleteSoftwarePackVersionResponse();
		try {
			new SoftwarePackStore(MetaStore.getInstance()).deleteVersion(request.getPackId(), request.getVersion(),
					DeleteSoftwarePackVersionResponse.PACK_VERSION_STILL_IN_USE);
		} catch (SoftwarePackStore.PackRefusedException e) {
			return MetaAreaObjects.error(response, e.code, e.getMessage());
		}
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
