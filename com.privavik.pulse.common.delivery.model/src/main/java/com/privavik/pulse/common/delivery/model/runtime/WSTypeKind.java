package com.privavik.pulse.common.delivery.model.runtime;

/**
 * Who an address serves: the web portal, administrators, or end users.
 */
public enum WSTypeKind {
	PORTAL, ADMIN, USER
}
