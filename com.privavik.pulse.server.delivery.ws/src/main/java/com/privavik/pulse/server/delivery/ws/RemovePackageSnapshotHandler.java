package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.RemovePackageSnapshotResponse;

import java.util.Map;

/**
 * Drops the snapshot of a promoted version of a package (package/snapshot/delete). The server
 * archives no installers (no build gets past the licence server), so there are none to delete.
 */
class RemovePackageSnapshotHandler implements IWebServiceHandler<RemovePackageSnapshotRequest> {

	public IDeliveryWebServiceResponse handle(RemovePackageSnapshotRequest request, Map<String, byte[]> streams) throws Exception {
		RemovePackageSnapshotResponse response = new RemovePackageSnapshotResponse();
		response.setStatus(PromotionService.getInstance().setSnapshot(request.getGuid(), request.getVersion(), null));
		return response;
	}
}
