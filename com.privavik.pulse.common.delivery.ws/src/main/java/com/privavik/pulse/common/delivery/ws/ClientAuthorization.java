package com.privavik.pulse.common.delivery.ws;

/**
 * Return code on server authorization check for operations that flow across our
 * delivery web services. Simple AUTHORIZED if the operation can be performed.
 * Otherwise, some error indicating the problem is generated.
 */
public enum ClientAuthorization {
	/**
	 * Checked by the server before performing an operation.
	 */
	AUTHORIZED, UNAUTHORIZED, EXPIRED_CLIENT
}
