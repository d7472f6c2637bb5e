/*
 * Carries one SoftwarePackFamily supplied to the constructor and returns it from its getter; it
 * has no other state or behavior.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;

public class AddNewPackageForFamily {

	SoftwarePackFamily softwarePackFamily;
	
	public AddNewPackageForFamily(SoftwarePackFamily softwarePackFamily) {
		this.softwarePackFamily = softwarePackFamily;
	}
	
	public SoftwarePackFamily getSoftwarePackFamily() {
		return softwarePackFamily;
	}
}
