/*
 * Switches the server's part in the success program on or off by rewriting the server runtime
 * settings, then replies OK.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessRequest;
import com.privavik.pulse.common.delivery.ws.success.SDCSuccessResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers sdcsuccess/status: whether the server takes part in the success program, kept as the
 * sdc-success flag of server-runtime.xml.
 */
class SDCSuccessHandler implements IWebServiceHandler<SDCSuccessRequest> {

	public IDeliveryWebServiceResponse handle(SDCSuccessRequest request, Map<String, byte[]> streams) throws Exception {
		ServerRuntime runtime = ServerDataFiles.readServerRuntime();
		// The setting is kept as the presence of a flag: an empty FlagValue when the request asks
		// for it, null otherwise. So a request without it switches the program off.
		runtime.setSdcSuccess(request.hasSdcSuccess() ? new FlagValue() : null);
		// Writing goes through ServerDataFiles, which also has the consoles sync the new settings.
		ServerDataFiles.writeServerRuntime(runtime);
		SDCSuccessResponse response = new SDCSuccessResponse();
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
