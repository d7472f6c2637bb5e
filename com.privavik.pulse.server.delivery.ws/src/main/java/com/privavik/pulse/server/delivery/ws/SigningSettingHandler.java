/*
 * Reads the server's runtime settings, changes only the Windows and OS X signing entries, and
 * writes the whole file back, so its other settings, such as the web mappings, are kept.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest.Action;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * Answers signing/installer/settings: for Windows and for OS X, "set" puts the request's signing
 * settings into server-runtime.xml, "clear" removes them and "nothing" keeps them.
 */
class SigningSettingHandler implements IWebServiceHandler<SigningSettingRequest> {

	public IDeliveryWebServiceResponse handle(SigningSettingRequest request, Map<String, byte[]> streams) throws Exception {
		ServerRuntime runtime = ServerDataFiles.readServerRuntime();
		if (request.getWindowsAction() != Action.nothing)
			runtime.setWindowsSigning(request.getWindowsAction() == Action.set ? request.getWindowsSigning() : null);
		if (request.getOSXAction() != Action.nothing)
			runtime.setOSXSigning(request.getOSXAction() == Action.set ? request.getOSXSigning() : null);
		// The file is written even when both actions are nothing, which rewrites it with the same
		// settings.
		ServerDataFiles.writeServerRuntime(runtime);
		SigningSettingResponse response = new SigningSettingResponse();
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
