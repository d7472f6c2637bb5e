/*
 * Holds a locator value and a server-based flag. The flag is a Boolean and is null until set, so a
 * caller that unboxes it must handle null.
 */
package com.privavik.pulse.installer.model;

public class MLocator {

	private String value;
	private Boolean serverBased;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean isServerBased() {
		return serverBased;
	}

	public void setServerBased(Boolean serverBased) {
		this.serverBased = serverBased;
	}
}
