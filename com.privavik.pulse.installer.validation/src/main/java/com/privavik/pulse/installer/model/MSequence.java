/*
 * A sequence of steps held in list order under an id. Instances compare, sort and print by id
 * alone, so two sequences with the same id compare equal whatever their steps, and a null id sorts
 * as the string "null".
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MSequence implements Comparable<MSequence> {

	private String id;
	private String keyScope;
	private ArrayList<MStep> steps;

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

	public ArrayList<MStep> getSteps() {
		return steps;
	}

	public void setSteps(ArrayList<MStep> steps) {
		this.steps = steps;
	}

	String sortKey() {
		return String.valueOf(id);
	}

	public int compareTo(MSequence o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
