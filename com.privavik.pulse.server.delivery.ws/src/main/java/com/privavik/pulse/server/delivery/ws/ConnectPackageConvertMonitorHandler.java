package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageConvertMonitorRequest;
import com.privavik.pulse.common.delivery.ws.cloud.ConnectPackageConvertMonitorResponse;

import java.util.Map;

/**
 * Answers connect/package/convert/monitor with the progress, in percent, of the conversion that
 * connect/profile/inspector made under that convert-id; an unknown convert-id fails the request
 * (the reply carries no status).
 */
class ConnectPackageConvertMonitorHandler implements IWebServiceHandler<ConnectPackageConvertMonitorRequest> {

	public IDeliveryWebServiceResponse handle(ConnectPackageConvertMonitorRequest request, Map<String, byte[]> streams) throws Exception {
		Long progress = request.getConvertId() == null ? null : ProfileInspectionHandler.conversions.get(request.getConvertId());
		if (progress == null)
			throw new IllegalArgumentException("No conversion " + request.getConvertId()); //$NON-NLS-1$
		ConnectPackageConvertMonitorResponse response = new ConnectPackageConvertMonitorResponse();
		response.setProgress(progress);
		return response;
	}
}
