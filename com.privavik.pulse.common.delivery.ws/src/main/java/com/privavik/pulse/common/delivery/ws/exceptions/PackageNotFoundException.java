/*
 * Checked exception for a requested package that cannot be found, with the four standard message
 * and cause constructors.
 */
package com.privavik.pulse.common.delivery.ws.exceptions;

/**
 * throws when requested package could not be found.
 * 
 */
public class PackageNotFoundException extends Exception {

	/**
	 * Fixed serialization id, so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 953406649575249263L;

	public PackageNotFoundException() {
		super();
	}

	public PackageNotFoundException(String message) {
		super(message);
	}

	public PackageNotFoundException(Throwable cause) {
		super(cause);
	}

	public PackageNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
