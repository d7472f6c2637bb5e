/*
 * Profile settings holding a single valued workspace entry, null until set.
 */
package com.privavik.pulse.installer.model;

public class MProfileSettings {

	private MValued workspace;

	public MValued getWorkspace() {
		return workspace;
	}

	public void setWorkspace(MValued workspace) {
		this.workspace = workspace;
	}
}
