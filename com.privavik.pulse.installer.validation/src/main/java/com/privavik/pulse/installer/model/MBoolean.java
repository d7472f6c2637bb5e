/*
 * A keyed value holding a Boolean, which may be null.
 */
package com.privavik.pulse.installer.model;

public class MBoolean extends MKeyedValue {

	private Boolean value;

	public Boolean getValue() {
		return value;
	}

	public void setValue(Boolean value) {
		this.value = value;
	}
}
