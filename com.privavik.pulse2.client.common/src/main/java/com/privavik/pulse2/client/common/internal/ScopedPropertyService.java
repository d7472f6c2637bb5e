/*
 * Resolves client properties by checking a JVM system property of the same name first, then
 * walking a chain of PropertyScope objects from the given scope, or the stored default, up through
 * getParentScope. Every typed getter goes through lookup, so the system-property override applies
 * to all of them, while getPropertyNames and getModifiedOn walk only the scope chain.
 */
package com.privavik.pulse2.client.common.internal;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * The property service of the client: a system property of the same name wins, then the values
 * of the scope and its parents. Without a scope the one given to setScope applies.
 */
public class ScopedPropertyService extends DelegatingPropertyService {

	/**
	 * This chain is used whenever a caller passes null or a non-PropertyScope object as scope, and
	 * setScope replaces it.
	 */
	private PropertyScope scope = new SystemOverrideScope();

	@Override
	public void setScope(Object scope) {
		// The cast throws ClassCastException for any object that is not a PropertyScope, and the
		// previous scope then stays in place.
		this.scope = (PropertyScope) scope;
	}

	private Object lookup(String propertyName, Object scope) {
		// A system property wins even when a scope also defines the name, and its value is always
		// a String.
		String system = System.getProperty(propertyName);
		if (system != null)
			return system;
		// The nearest scope holding a non-null value wins; a null parent ends the walk, so null
		// comes back only when no level defines the name.
		for (PropertyScope s = scope instanceof PropertyScope ? (PropertyScope) scope : this.scope; s != null; s = s.getParentScope()) {
			Object value = s.getValue(propertyName);
			if (value != null)
				return value;
		}
		return null;
	}

	@Override
	public String getStringProperty(String propertyName, Object scope, String defaultValue) {
		Object value = lookup(propertyName, scope);
		// A value of another type, such as a byte array, yields the default rather than a
		// conversion.
		return value instanceof String ? (String) value : defaultValue;
	}

	@Override
	public String getStringProperty(String propertyName, String defaultValue) {
		return getStringProperty(propertyName, null, defaultValue);
	}

	@Override
	public boolean isDefinedInScopeHierarchy(String propertyName, Object scope) {
		return lookup(propertyName, scope) != null;
	}

	@Override
	public Set<String> getPropertyNames(Object scope) {
		Set<String> names = new TreeSet<String>();
		// Names from all levels are merged into a sorted set, so a name defined at several levels
		// appears once; system properties are not included.
		for (PropertyScope s = scope instanceof PropertyScope ? (PropertyScope) scope : this.scope; s != null; s = s.getParentScope())
			names.addAll(s.getNames());
		return names;
	}

	@Override
	public Integer getIntegerProperty(String propertyName, Object scope, Integer defaultValue) {
		String value = getStringProperty(propertyName, scope, null);
		try {
			// Surrounding blanks are trimmed, so " 42 " gives 42, while "4x" or an out-of-range
			// number falls back to the default.
			return value == null ? defaultValue : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public Integer getIntegerProperty(String propertyName, Integer defaultValue) {
		return getIntegerProperty(propertyName, null, defaultValue);
	}

	@Override
	public Boolean getBooleanProperty(String propertyName, Object scope, Boolean defaultValue) {
		String value = getStringProperty(propertyName, scope, null);
		// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" gives false,
		// not the default.
		return value == null ? defaultValue : Boolean.valueOf(value.trim());
	}

	@Override
	public Boolean getBooleanProperty(String propertyName, Boolean defaultValue) {
		return getBooleanProperty(propertyName, null, defaultValue);
	}

	@Override
	public byte[] getBinaryProperty(String propertyName, Object scope, byte[] defaultValue) {
		Object value = lookup(propertyName, scope);
		return value instanceof byte[] ? (byte[]) value : defaultValue;
	}

	@Override
	public Date getModifiedOn(String propertyName, Object scope) {
		for (PropertyScope s = scope instanceof PropertyScope ? (PropertyScope) scope : this.scope; s != null; s = s.getParentScope()) {
			// Reports the date from the nearest scope holding the name and ignores any system
			// property of that name.
			if (s.getValue(propertyName) != null)
				return s.getModifiedOn(propertyName);
		}
		return null;
	}

	/**
	 * Writes a binary property to the binary cache folder and returns the file's URL.
	 */
	@Override
	public URL getBinaryCacheURL(String propertyName, Object scope) {
		byte[] bytes = getBinaryProperty(propertyName, scope, null);
		if (bytes == null)
			return null;
		// The property name is used directly as the file name inside the binary folder, and each
		// call writes the file again.
		File file = new File(new File(PulseClientPaths.getInstance().getCacheBaseDirectory(), "binary"), propertyName); //$NON-NLS-1$
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), bytes);
			return file.toURI().toURL();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public String getLanguage() {
		return Locale.getDefault().toString();
	}
}
