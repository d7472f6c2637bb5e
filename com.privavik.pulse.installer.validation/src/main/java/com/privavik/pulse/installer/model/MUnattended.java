/*
 * Unattended mode settings: the id of the sequence to start with, which the validator checks.
 */
package com.privavik.pulse.installer.model;

public class MUnattended {

	private String primarySequence;

	public String getPrimarySequence() {
		return primarySequence;
	}

	public void setPrimarySequence(String primarySequence) {
		this.primarySequence = primarySequence;
	}
}
