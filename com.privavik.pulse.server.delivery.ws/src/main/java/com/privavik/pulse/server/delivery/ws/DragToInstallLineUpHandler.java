package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.DragToInstallLineUpRequest;
import com.privavik.pulse.common.delivery.ws.cloud.DragToInstallLineUpResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Answers connect/lineup with the line-up of drag-to-install packages: the promoted packages of
 * the meta area whose on-demand settings allow drag to install, as UTF-8 text, a line
 * "id=title" each, in the order of their ids.
 */
class DragToInstallLineUpHandler implements IWebServiceHandler<DragToInstallLineUpRequest> {

	public IDeliveryWebServiceResponse handle(DragToInstallLineUpRequest request, Map<String, byte[]> streams) throws Exception {
		StringBuilder lineUp = new StringBuilder();
		for (DeliveryPackage deliveryPackage : MetaAreaObjects.getPackages().values()) {
			if (deliveryPackage.getOnDemand() != null && deliveryPackage.getOnDemand().hasDragToInstall()
					&& MetaAreaObjects.getLatestPromotion(deliveryPackage.getId()) != null)
				lineUp.append(deliveryPackage.getId()).append('=').append(MetaAreaObjects.getTitle(deliveryPackage)).append('\n');
		}
		byte[] bytes = lineUp.toString().getBytes(StandardCharsets.UTF_8);
		DragToInstallLineUpResponse response = new DragToInstallLineUpResponse();
		response.setStream(new ByteArrayInputStream(bytes), bytes.length);
		return response;
	}
}
