/*
 * An uninstaller's name, the id of its sequence and its unattended settings. The sequence is held
 * as an id string, not as a reference to a sequence object.
 */
package com.privavik.pulse.installer.model;

public class MUninstaller {

	private String name;
	private String sequence;
	private MUnattended unattended;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public MUnattended getUnattended() {
		return unattended;
	}

	public void setUnattended(MUnattended unattended) {
		this.unattended = unattended;
	}
}
