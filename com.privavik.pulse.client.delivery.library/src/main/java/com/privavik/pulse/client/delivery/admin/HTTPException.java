package com.privavik.pulse.client.delivery.admin;

/**
 * An HTTP failure while checking a site, with the HTTP status code.
 */
public class HTTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public HTTPException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
