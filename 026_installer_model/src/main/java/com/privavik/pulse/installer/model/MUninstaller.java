package com.privavik.pulse.installer.model;

public class MUninstaller {

	private String sequence;
	private MUnattended unattended;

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
