/*
 * A keyed value whose payload is a nullable Integer.
 */
package com.privavik.pulse.installer.model;

public class MInteger extends MKeyedValue {

	private Integer value;

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}
}
