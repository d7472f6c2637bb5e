/*
 * One run within a step: a module id plus optional processors and redirects. The validator
 * resolves the module and each processor id to component classes for their configuration keys, and
 * follows the redirects to reach further sequences.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;
import java.util.SortedSet;

public class MRun {

	private String id;
	private String module;
	private String keyScope;
	private String filter;
	/**
	 * Kept in list order, unlike the sorted redirects; the validator treats a null list as no
	 * processors.
	 */
	private ArrayList<MProcessor> processors;
	private SortedSet<MOnRedirect> onRedirects;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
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

	public ArrayList<MProcessor> getProcessors() {
		return processors;
	}

	public void setProcessors(ArrayList<MProcessor> processors) {
		this.processors = processors;
	}

	public SortedSet<MOnRedirect> getOnRedirects() {
		return onRedirects;
	}

	public void setOnRedirects(SortedSet<MOnRedirect> onRedirects) {
		this.onRedirects = onRedirects;
	}
}
