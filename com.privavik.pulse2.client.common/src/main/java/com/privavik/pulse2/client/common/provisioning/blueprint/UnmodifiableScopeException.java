/*
 * Checked exception for a scope that cannot be modified; it carries only a message.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnmodifiableScopeException(String message) {
		super(message);
	}
}
