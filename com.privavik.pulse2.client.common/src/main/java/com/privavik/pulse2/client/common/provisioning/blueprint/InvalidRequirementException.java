/*
 * Checked exception for an invalid requirement; it carries only a message.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRequirementException(String message) {
		super(message);
	}
}
