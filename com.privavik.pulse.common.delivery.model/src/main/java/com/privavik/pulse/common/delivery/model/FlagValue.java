package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlType;

/**
 * A flag that is set when the element is present: it carries no value, so any two flags are equal.
 */
@XmlType(name = "flag")
public class FlagValue {

	public FlagValue() {
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FlagValue;
	}

	@Override
	public int hashCode() {
		return FlagValue.class.hashCode();
	}
}
