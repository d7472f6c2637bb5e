package com.privavik.pulse.common.delivery.ws;

import java.util.List;

public enum KnownClient {
	/**
	 * Order and names matter: inferClient and the restriction minimums key on these constants.
	 */
	ADMIN_CONSOLE, PACKAGE_ADMIN;

	/**
	 * Given an Authentication key get back enum of the known client type.
	 * 
	 * @param authentication
	 * @return client type
	 */
	public static KnownClient inferClient(AuthenticationKey authentication) {
		// Only the restriction list is consulted; user and key do not affect the result.
		List<AuthenticationRestriction> restrictions = authentication
				.getRestrictions();
		if (restrictions != null && !restrictions.isEmpty()) {
			return PACKAGE_ADMIN;
		}
		return ADMIN_CONSOLE;
	}
}
