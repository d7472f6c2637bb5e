/*
 * Windows platform settings, holding the JRE for the installer.
 */
package com.privavik.pulse.installer.model;

public class MWindowsPlatform {

	private MJreForInstaller jre;

	public MJreForInstaller getJre() {
		return jre;
	}

	public void setJre(MJreForInstaller jre) {
		this.jre = jre;
	}
}
