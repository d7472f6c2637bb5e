/*
 * Uninstaller settings of a profile: one shortcut, null until set.
 */
package com.privavik.pulse.installer.model;

public class MProfileUninstaller {

	private MShortcut shortcut;

	public MShortcut getShortcut() {
		return shortcut;
	}

	public void setShortcut(MShortcut shortcut) {
		this.shortcut = shortcut;
	}
}
