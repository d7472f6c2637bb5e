package com.privavik.pulse2.model.properties;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A level at which properties are defined. A scope holds its own values and names the scope above
 * it; a lookup walks from a scope to its parents. Scopes of the same class and id are equal.
 */
public abstract class PropertyScope {

	private static final Map<String, Map<String, Object>> VALUES = new HashMap<String, Map<String, Object>>();
	private static final Map<String, Date> MODIFIED = new HashMap<String, Date>();

	/**
	 * @return the id of this scope within its class
	 */
	protected abstract String getScopeID();

	/**
	 * @return the scope whose values apply where this one defines none, or null at the top
	 */
	public PropertyScope getParentScope() {
		return null;
	}

	private String key() {
		return getClass().getSimpleName() + ':' + getScopeID();
	}

	private Map<String, Object> values() {
		synchronized (VALUES) {
			Map<String, Object> map = VALUES.get(key());
			if (map == null) {
				map = new HashMap<String, Object>();
				VALUES.put(key(), map);
			}
			return map;
		}
	}

	/**
	 * @return the value defined in this scope (a String or a byte[]), or null
	 */
	public Object getValue(String name) {
		synchronized (VALUES) {
			return values().get(name);
		}
	}

	/**
	 * Defines (or, with null, removes) a value in this scope.
	 */
	public void setValue(String name, Object value) {
		synchronized (VALUES) {
			if (value == null)
				values().remove(name);
			else
				values().put(name, value);
			MODIFIED.put(key() + '/' + name, new Date());
		}
	}

	public Date getModifiedOn(String name) {
		synchronized (VALUES) {
			return getValue(name) == null ? null : MODIFIED.get(key() + '/' + name);
		}
	}

	public Set<String> getNames() {
		synchronized (VALUES) {
			return Collections.unmodifiableSet(new TreeSet<String>(values().keySet()));
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PropertyScope && key().equals(((PropertyScope) obj).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}

	@Override
	public String toString() {
		return key();
	}
}
