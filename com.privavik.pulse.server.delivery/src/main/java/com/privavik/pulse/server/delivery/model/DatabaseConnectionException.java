/*
 * Unchecked exception type carrying an optional message and cause, so callers need no throws
 * clause; each of the four constructors passes its arguments straight to RuntimeException.
 */
package com.privavik.pulse.server.delivery.model;

public class DatabaseConnectionException extends RuntimeException {

	private static final long serialVersionUID = 8635063291573945178L;

	public DatabaseConnectionException() {
		super();
	}

	public DatabaseConnectionException(String message) {
		super(message);
	}

	public DatabaseConnectionException(Throwable cause) {
		super(cause);
	}

	public DatabaseConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
