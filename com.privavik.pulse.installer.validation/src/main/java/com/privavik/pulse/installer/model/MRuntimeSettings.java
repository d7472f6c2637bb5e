/*
 * Runtime settings of an installer: a primary and a fallback server URL, a locator, and the
 * shortcut groups for the product and for its uninstaller. Each is a plain bean property that
 * stays null until set; the URLs become URIs through MURL.toURI.
 */
package com.privavik.pulse.installer.model;

public class MRuntimeSettings {

	private MURL pulseServer;
	private MURL pulseServerFallback;
	private MLocator locator;
	private MValued shortcutGroup;
	private MValued uninstallShortcutGroup;

	public MURL getPulseServer() {
		return pulseServer;
	}

	public void setPulseServer(MURL pulseServer) {
		this.pulseServer = pulseServer;
	}

	public MURL getPulseServerFallback() {
		return pulseServerFallback;
	}

	public void setPulseServerFallback(MURL pulseServerFallback) {
		this.pulseServerFallback = pulseServerFallback;
	}

	public MLocator getLocator() {
		return locator;
	}

	public void setLocator(MLocator locator) {
		this.locator = locator;
	}

	public MValued getShortcutGroup() {
		return shortcutGroup;
	}

	public void setShortcutGroup(MValued shortcutGroup) {
		this.shortcutGroup = shortcutGroup;
	}

	public MValued getUninstallShortcutGroup() {
		return uninstallShortcutGroup;
	}

	public void setUninstallShortcutGroup(MValued uninstallShortcutGroup) {
		this.uninstallShortcutGroup = uninstallShortcutGroup;
	}
}
