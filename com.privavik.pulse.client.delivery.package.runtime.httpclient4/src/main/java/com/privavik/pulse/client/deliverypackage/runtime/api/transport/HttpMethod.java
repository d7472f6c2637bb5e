/*
 * The three HTTP methods a transport request can carry.
 */
package com.privavik.pulse.client.deliverypackage.runtime.api.transport;

public enum HttpMethod {
	GET, HEAD, POST
}
