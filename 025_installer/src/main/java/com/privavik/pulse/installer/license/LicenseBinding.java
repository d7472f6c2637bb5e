package com.privavik.pulse.installer.license;

import org.eclipse.equinox.p2.metadata.ILicense;

/**
 * A licence and the installable units it covers, as the desktop client binds them.
 */
public class LicenseBinding extends com.privavik.pulse2.client.common.launcher.model.LicenseBinding {

	public LicenseBinding(ILicense license) {
		super(license);
	}
}
