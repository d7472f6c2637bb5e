package com.privavik.pulse.client.delivery.ws;

import com.privavik.pulse.common.delivery.model.runtime.WSType;

/**
 * Interface to represent a class which will handle generating maynstall URLs from
 * a relative path.  This provider should be set on the delivery
 * web service client.
 * 
 * 
 */
public interface IDeliveryURIProvider {

	/**
	 * Builds a full URL for the given service type from a relative path.
	 */
	public String getURLTo(WSType type, String relativePath);
	
}
