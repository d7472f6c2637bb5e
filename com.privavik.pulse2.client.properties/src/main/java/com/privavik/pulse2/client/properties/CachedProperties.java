package com.privavik.pulse2.client.properties;

import java.util.Map;
import java.util.TreeMap;

/**
 * A set of properties to write out, by name.
 */
public class CachedProperties {

	private final Map<String, Property<?>> properties;

	public CachedProperties(Map<String, Property<?>> properties) {
		this.properties = new TreeMap<String, Property<?>>(properties);
	}

	public Map<String, Property<?>> getProperties() {
		return properties;
	}
}
