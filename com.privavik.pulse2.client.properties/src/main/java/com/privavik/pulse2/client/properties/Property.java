package com.privavik.pulse2.client.properties;

import java.util.Date;

/**
 * A property value as kept for a scope, with when it last changed.
 */
public class Property<T> {

	private final String name;
	private final T value;
	private final Date modifiedOn;

	public Property(String name, T value, Date modifiedOn) {
		this.name = name;
		this.value = value;
		this.modifiedOn = modifiedOn;
	}

	public String getName() {
		return name;
	}

	public T getValue() {
		return value;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}
}
