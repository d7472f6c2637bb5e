package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.server.delivery.common.DeliveryServerExtensionRegistry;

import java.util.Map;

/**
 * Answers the console's version check (client/validate) with the key that it encrypts the login
 * password with and the server's extensions. No status means the client may go on.
 */
class CheckClientVersionHandler implements IWebServiceHandler<CheckClientVersionRequest> {

	public IDeliveryWebServiceResponse handle(CheckClientVersionRequest request, Map<String, byte[]> streams) {
		CheckClientVersionResponse response = new CheckClientVersionResponse();
		response.setPublicKey(AdminLoginHandler.getPublicKey());
		response.setServerExtensions(DeliveryServerExtensionRegistry.getInstance().getRegisteredExtensions());
		return response;
	}
}
