/*
 * Names an Eclipse target by a version string, with an optional plugin taken from the installer.
 * Both are null until set.
 */
package com.privavik.pulse.installer.model;

public class MEclipseTarget {

	private String version;
	private MPluginFromInstaller pluginFromInstaller;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public MPluginFromInstaller getPluginFromInstaller() {
		return pluginFromInstaller;
	}

	public void setPluginFromInstaller(MPluginFromInstaller pluginFromInstaller) {
		this.pluginFromInstaller = pluginFromInstaller;
	}
}
