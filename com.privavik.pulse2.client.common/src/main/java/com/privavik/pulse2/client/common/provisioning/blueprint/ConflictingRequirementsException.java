/*
 * Checked exception for conflicting requirements; it carries only a message.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConflictingRequirementsException(String message) {
		super(message);
	}
}
