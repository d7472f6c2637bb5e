/*
 * A response whose payload is one input stream, set together with its byte length.
 */
package com.privavik.pulse.common.delivery.ws;

import java.io.InputStream;

public interface IStreamingWebServiceResponse extends IDeliveryWebServiceResponse {
	void setStream(InputStream stream, long length);

	long getLength();
	
	InputStream getStream();
}
