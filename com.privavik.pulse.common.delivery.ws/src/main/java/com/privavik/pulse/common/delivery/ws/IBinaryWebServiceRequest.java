/*
 * Lets a request carry a provider of named binary streams.
 */
package com.privavik.pulse.common.delivery.ws;

public interface IBinaryWebServiceRequest {
	void setStreamProvider(IBinaryStreamProvider streamProvider);
	IBinaryStreamProvider getStreamProvider();
}
