/*
 * Holds how the installer's JRE is used, as a usage mode that is null until set.
 */
package com.privavik.pulse.installer.model;

public class MJreFromInstaller {

	private MJreFromInstallerUsageMode usageMode;

	public MJreFromInstallerUsageMode getUsageMode() {
		return usageMode;
	}

	public void setUsageMode(MJreFromInstallerUsageMode usageMode) {
		this.usageMode = usageMode;
	}
}
