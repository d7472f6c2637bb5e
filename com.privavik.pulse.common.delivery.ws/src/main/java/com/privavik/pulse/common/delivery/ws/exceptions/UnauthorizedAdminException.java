/*
 * Checked exception for an admin request refused as unauthorized, offering the usual message and
 * cause constructors.
 */
package com.privavik.pulse.common.delivery.ws.exceptions;

public class UnauthorizedAdminException extends Exception {

	private static final long serialVersionUID = 332987627283617086L;

	/**
	 * Leaves both message and cause null.
	 */
	public UnauthorizedAdminException() {
	}

	public UnauthorizedAdminException(String message) {
		super(message);
	}

	public UnauthorizedAdminException(Throwable cause) {
		super(cause);
	}

	public UnauthorizedAdminException(String message, Throwable cause) {
		super(message, cause);
	}

}
