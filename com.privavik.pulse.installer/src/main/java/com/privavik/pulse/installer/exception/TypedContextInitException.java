/*
 * Checked failure of a typed context's init that wraps its cause, such as unreadable package
 * metadata.
 */
package com.privavik.pulse.installer.exception;

public class TypedContextInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public TypedContextInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
