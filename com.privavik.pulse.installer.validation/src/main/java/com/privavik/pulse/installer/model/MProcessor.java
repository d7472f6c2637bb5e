/*
 * A processor attached to a run: its id, key scope, filter and the redirects it may trigger. The
 * validator resolves the id to a component class to collect the configuration keys it consumes,
 * and follows and checks each redirect's target sequence.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MProcessor {

	private String id;
	private String keyScope;
	private String filter;
	private SortedSet<MOnRedirect> onRedirects;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyScope() {
		return keyScope;
	}

	public void setKeyScope(String keyScope) {
		this.keyScope = keyScope;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public SortedSet<MOnRedirect> getOnRedirects() {
		return onRedirects;
	}

	public void setOnRedirects(SortedSet<MOnRedirect> onRedirects) {
		this.onRedirects = onRedirects;
	}
}
