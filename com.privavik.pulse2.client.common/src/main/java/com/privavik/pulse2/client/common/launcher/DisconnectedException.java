/*
 * Checked exception for a failed server connection, with optional message and cause.
 */
package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DisconnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DisconnectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DisconnectedException(Throwable cause) {
		super(cause);
	}

	public DisconnectedException() {
		super();
	}

	/**
	 * Each call builds a new ERROR status with code 42 and a fixed message, and attaches this
	 * exception to it.
	 */
	public IStatus getStatus() {
		return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", 42,
				"Could not connect to the server.", this);
	}
}
