/*
 * Optional server capabilities reported in the ping response. Sets of them sort in declaration
 * order.
 */
package com.privavik.pulse.common.delivery.ws.ping;

public enum ServerExtension {
	ADMIN_AUTHENTICATION,
	EXTERNAL_USERS
}
