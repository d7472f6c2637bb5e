/*
 * Models a redirect handler with an id, an action type and a sequence name, and orders and prints
 * it by id.
 */
package com.privavik.pulse.installer.model;

public class MOnRedirect implements IOnIdentifier, Comparable<MOnRedirect> {

	private String id;
	private MActionType actionType;
	private String sequence;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public MActionType getActionType() {
		return actionType;
	}

	public void setActionType(MActionType actionType) {
		this.actionType = actionType;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	/**
	 * A null id sorts and prints as "null", so comparing never throws.
	 */
	String sortKey() {
		return String.valueOf(id);
	}

	public int compareTo(MOnRedirect o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}

	/**
	 * Returns the raw id, so unlike toString it gives null rather than "null" when no id is set.
	 */
	public String getOnIdentifier() {
		return id;
	}
}
