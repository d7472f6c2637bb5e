/*
 * Holds the script setting used to sign Windows executables, as text.
 */
package com.privavik.pulse.installer.model;

public class MExeSigning {

	private String signWindowsScript;

	public String getSignWindowsScript() {
		return signWindowsScript;
	}

	public void setSignWindowsScript(String signWindowsScript) {
		this.signWindowsScript = signWindowsScript;
	}
}
