/*
 * A keyed value carrying a plain string value, null until set.
 */
package com.privavik.pulse.installer.model;

public class MText extends MKeyedValue {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
