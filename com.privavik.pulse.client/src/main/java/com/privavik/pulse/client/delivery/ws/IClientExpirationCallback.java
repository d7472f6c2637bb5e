package com.privavik.pulse.client.delivery.ws;

/**
 * Callback interface to indicate clients have expired
 * 
 * 
 */
public interface IClientExpirationCallback {

	/**
	 * Invoked when the client has expired.
	 */
	public void clientHasExpired();
	
}
