package com.privavik.pulse2.client.common;

import com.privavik.pulse2.client.common.internal.ScopedPropertyService;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Set;

/**
 * Where the client reads its configurable values. A value is looked up for a scope (a
 * PropertyScope, searched up to its parents); without a scope the current one applies. The
 * service in use can be replaced with setInstance.
 */
public abstract class DelegatingPropertyService {

	private static DelegatingPropertyService instance;

	public static synchronized DelegatingPropertyService getInstance() {
		if (instance == null)
			instance = new ScopedPropertyService();
		return instance;
	}

	public static synchronized void setInstance(DelegatingPropertyService service) {
		instance = service;
	}

	public abstract void setScope(Object scope);

	public abstract String getStringProperty(String propertyName, Object scope, String defaultValue);

	public abstract String getStringProperty(String propertyName, String defaultValue);

	public abstract boolean isDefinedInScopeHierarchy(String propertyName, Object scope);

	public abstract Set<String> getPropertyNames(Object scope);

	public abstract Integer getIntegerProperty(String propertyName, Object scope, Integer defaultValue);

	public abstract Integer getIntegerProperty(String propertyName, Integer defaultValue);

	public abstract Boolean getBooleanProperty(String propertyName, Object scope, Boolean defaultValue);

	public abstract Boolean getBooleanProperty(String propertyName, Boolean defaultValue);

	public abstract byte[] getBinaryProperty(String propertyName, Object scope, byte[] defaultValue);

	public abstract Date getModifiedOn(String propertyName, Object scope);

	public abstract URL getBinaryCacheURL(String propertyName, Object scope);

	public abstract String getLanguage();

	/**
	 * A string property read as a URI; a value that is no URI gives the default.
	 */
	public URI getURIProperty(String propertyName, Object scope, URI defaultValue) {
		String value = getStringProperty(propertyName, scope, null);
		if (value == null)
			return defaultValue;
		try {
			return new URI(value.trim());
		} catch (URISyntaxException e) {
			return defaultValue;
		}
	}
}
