package com.privavik.pulse.installer.model;

public abstract class MKeyedValue implements Comparable<MKeyedValue> {

	private String key;
	private String scopes;
	private IKeyedValueProvider provider;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getScopes() {
		return scopes;
	}

	public void setScopes(String scopes) {
		this.scopes = scopes;
	}

	String sortKey() {
		return String.valueOf(key) + "\u0001" + String.valueOf(scopes);
	}

	public int compareTo(MKeyedValue o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}

	/**
	 * The scopes, split on commas and white space; empty when there are none.
	 */
	public String[] getScopesArray() {
		return scopes == null || scopes.trim().length() == 0 ? new String[0] : scopes.trim().split("[,\\s]+");
	}

	public IKeyedValueProvider getProvider() {
		return provider;
	}

	public void init(IKeyedValueProvider provider) {
		this.provider = provider;
	}
}
