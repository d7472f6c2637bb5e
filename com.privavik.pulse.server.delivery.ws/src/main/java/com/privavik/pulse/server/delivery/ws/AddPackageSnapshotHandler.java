package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackageSnapshot;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotRequest;
import com.privavik.pulse.common.delivery.ws.snapshot.AddPackageSnapshotResponse;

import java.util.Map;

/**
 * Keeps a promoted version of a package as a snapshot (package/snapshot/add), with its label,
 * description, time and the administrator who asked; the consoles list it in the package's
 * timeline.
 */
class AddPackageSnapshotHandler implements IWebServiceHandler<AddPackageSnapshotRequest> {

	public IDeliveryWebServiceResponse handle(AddPackageSnapshotRequest request, Map<String, byte[]> streams) throws Exception {
		PackageSnapshot snapshot = new PackageSnapshot();
		snapshot.setVersion(request.getVersion());
		snapshot.setWhen(System.currentTimeMillis());
		snapshot.setLabel(request.getLabel());
		snapshot.setDescription(request.getDescription());
		snapshot.setAdministrator(request.getAuthentication().getUser());
		AddPackageSnapshotResponse response = new AddPackageSnapshotResponse();
		response.setStatus(PromotionService.getInstance().setSnapshot(request.getGuid(), request.getVersion(), snapshot));
		return response;
	}
}
