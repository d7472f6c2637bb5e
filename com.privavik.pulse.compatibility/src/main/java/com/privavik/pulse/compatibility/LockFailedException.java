package com.privavik.pulse.compatibility;

/**
 * Thrown when a profile lock cannot be taken.
 */
public class LockFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
