package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageRequest;
import com.privavik.pulse.common.delivery.ws.metavc.BuildPackageResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Queues the build of a package's installers (packages/build, guid); see PackageBuildQueue. A
 * package that was never promoted is refused.
 */
class BuildPackageHandler implements IWebServiceHandler<BuildPackageRequest> {

	public IDeliveryWebServiceResponse handle(BuildPackageRequest request, Map<String, byte[]> streams) throws Exception {
		BuildPackageResponse response = new BuildPackageResponse();
		String refused = PackageBuildQueue.getInstance().queue(request.getGuid());
		response.setStatus(refused == null ? Status.OK_STATUS : ServerDataFiles.error(0, refused));
		return response;
	}
}
