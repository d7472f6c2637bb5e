/*
 * Provides a property service that holds no properties. Each lookup returns the caller's default
 * unchanged, or null, false or an empty set where no default is passed, and setScope() has no
 * effect. It serves where a DelegatingPropertyService is required but no property store exists.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse2.client.common.DelegatingPropertyService;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

final class EmptyProperties extends DelegatingPropertyService {
	public void setScope(Object scope) {
	}

	public String getStringProperty(String propertyName, Object scope,
			String defaultValue) {
		return defaultValue;
	}

	public String getStringProperty(String propertyName, String defaultValue) {
		return defaultValue;
	}

	public boolean isDefinedInScopeHierarchy(String propertyName, Object scope) {
		return false;
	}

	public Set<String> getPropertyNames(Object scope) {
		// The returned set is immutable, so a caller that tries to add names gets
		// UnsupportedOperationException.
		return Collections.<String> emptySet();
	}

	public Integer getIntegerProperty(String propertyName, Object scope,
			Integer defaultValue) {
		return defaultValue;
	}

	@Override
	public Integer getIntegerProperty(String propertyName, Integer defaultValue) {
		return defaultValue;
	}

	public Boolean getBooleanProperty(String propertyName, Object scope,
			Boolean defaultValue) {
		return defaultValue;
	}

	public Boolean getBooleanProperty(String propertyName, Boolean defaultValue) {
		return defaultValue;
	}

	public byte[] getBinaryProperty(String propertyName, Object scope,
			byte[] defaultValue) {
		return defaultValue;
	}

	/**
	 * No property has a modification time, cache URL or language here, so these methods return
	 * null and callers must handle that.
	 */
	public Date getModifiedOn(String propertyName, Object scope) {
		return null;
	}

	public URL getBinaryCacheURL(String propertyName, Object scope) {
		return null;
	}

	public String getLanguage() {
		return null;
	}
}
