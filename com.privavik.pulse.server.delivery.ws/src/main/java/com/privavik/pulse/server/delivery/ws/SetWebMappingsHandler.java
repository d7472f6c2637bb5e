package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsRequest;
import com.privavik.pulse.common.delivery.ws.mappings.SetWebMappingsResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers mappings/set: the request's web mappings (none clears them) replace those of
 * server-runtime.xml, stamped with the time of the change; the server reads bind-localhost from
 * there at start-up.
 */
class SetWebMappingsHandler implements IWebServiceHandler<SetWebMappingsRequest> {

	public IDeliveryWebServiceResponse handle(SetWebMappingsRequest request, Map<String, byte[]> streams) throws Exception {
		ServerRuntimeWebMappings mappings = request.getWebMappings();
		if (mappings != null)
			mappings.setUpdatedAt(System.currentTimeMillis());
		ServerRuntime runtime = ServerDataFiles.readServerRuntime();
		runtime.setWebMappings(mappings);
		ServerDataFiles.writeServerRuntime(runtime);
		SetWebMappingsResponse response = new SetWebMappingsResponse();
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
