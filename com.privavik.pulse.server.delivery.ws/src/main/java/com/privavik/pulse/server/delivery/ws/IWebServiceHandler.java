package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;

import java.util.Map;

/**
 * Answers one kind of web-service request (see DeliveryWebServiceServlet.register).
 */
public interface IWebServiceHandler<R extends DeliveryWebServiceRequest<?>> {

	/**
	 * @param streams the named streams of a binary (zip) request; empty for an XML request
	 */
	IDeliveryWebServiceResponse handle(R request, Map<String, byte[]> streams) throws Exception;
}
