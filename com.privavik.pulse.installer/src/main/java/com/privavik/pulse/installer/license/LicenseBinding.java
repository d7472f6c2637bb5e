package com.privavik.pulse.installer.license;

import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;

/**
 * A licence and the installable units it covers, as the desktop client binds them.
 */
public class LicenseBinding extends com.privavik.pulse2.client.common.launcher.model.LicenseBinding {

	public LicenseBinding(ILicense license) {
		super(license);
	}

	public void addAll(Set<IInstallableUnit> units) {
		for (IInstallableUnit unit : units) {
			add(unit);
		}
	}
}
