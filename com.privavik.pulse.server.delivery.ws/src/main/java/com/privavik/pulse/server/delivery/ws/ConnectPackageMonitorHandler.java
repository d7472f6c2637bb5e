package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageMonitorRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageMonitorResponse;
import com.privavik.pulse.common.delivery.ws.exceptions.PackageNotFoundException;

import java.util.Map;

/**
 * Answers connect/package/monitor with how far the delivery of a package version has come, in
 * percent: 0 until that version (the latest promoted one when none is named) is promoted, 50 once
 * its promotion has finished, 100 once its installers are built. A package that does not exist
 * fails the request with a PackageNotFoundException (the reply carries no status).
 */
class ConnectPackageMonitorHandler implements IWebServiceHandler<ConnectPackageMonitorRequest> {

	public IDeliveryWebServiceResponse handle(ConnectPackageMonitorRequest request, Map<String, byte[]> streams) throws Exception {
		if (MetaAreaObjects.getPackage(request.getPackageGuid()) == null)
			throw new PackageNotFoundException("No delivery package " + request.getPackageGuid()); //$NON-NLS-1$
		String version = request.getVersion();
		if (version == null) {
			Commit promoted = MetaAreaObjects.getLatestPromotion(request.getPackageGuid());
			version = promoted == null ? null : promoted.getVersion();
		}
		PackagePromotion promotion = PromotionService.getInstance().getPromotion(request.getPackageGuid(), version);
		ConnectPackageMonitorResponse response = new ConnectPackageMonitorResponse();
		if (promotion != null)
			response.setProgress((promotion.getPromotionFinishedAt() > 0 ? 50 : 0) + (promotion.isInstallersBuilt() ? 50 : 0));
		return response;
	}
}
