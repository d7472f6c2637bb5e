/*
 * Holds Mac-specific packaging values: an app name, a volume name and the JRE settings. Each is
 * stored as given and is null when unset.
 */
package com.privavik.pulse.installer.model;

public class MMacPlatform {

	private String appName;
	private String volumeName;
	private MJreForInstaller jre;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public MJreForInstaller getJre() {
		return jre;
	}

	public void setJre(MJreForInstaller jre) {
		this.jre = jre;
	}
}
