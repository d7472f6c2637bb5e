/*
 * Groups installable units under one license and gives each binding a display number from a static
 * counter shared by all instances, so numbering follows construction order until
 * restartLicenseCount resets it. Equality and hashing look only at the license, while sorting uses
 * the number.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;
import java.util.HashSet;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ILicense;

/**
 * {@link LicenseBinding} binds a set of IUs to the license that covers them.
 */
public class LicenseBinding implements Comparable {

	private final ILicense license;
	private HashSet<IInstallableUnit> ius;
	private int count;
	private static int licenseCount = 1;

	public LicenseBinding(ILicense license) {
		super();
		this.license = license;
		this.ius = new HashSet<IInstallableUnit>();
		// Takes the current counter value and then advances it, so after a reset the first binding
		// gets 1 and the next gets 2.
		this.count = licenseCount++;
	}

	public static void restartLicenseCount() {
		licenseCount = 1;
	}
	
	public void add(IInstallableUnit iu) {
		ius.add(iu);
	}

	public HashSet<IInstallableUnit> getIUs() {
		// Returns a copy, so callers cannot change the bound set except through add.
		return new HashSet<IInstallableUnit>(ius);
	}

	public ILicense getLicense() {
		return license;
	}

	public String getName() {
		String rv = DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.launcher.license.label",
				new SystemOverrideScope(), "License {0}");
		// With the default pattern and count 3 this yields "License 3"; a property value that
		// overrides the pattern can place {0} anywhere.
		return MessageFormat.format(rv, count);

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof LicenseBinding) {
			LicenseBinding binding = (LicenseBinding) obj;
			return license.equals(binding.license);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return license.hashCode() + 43;
	}

	public int compareTo(Object o) {
		if (this == o){
			return 0;
		}		
		if (! (o instanceof LicenseBinding)){
			return -1;
		}
		if (this.getCount()>((LicenseBinding) o).getCount()){
			return 1;
		}
		return -1;
	}

	public int getCount(){
		return count;
	}
	
}
