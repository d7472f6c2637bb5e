/*
 * Carries a single SoftwarePack set in the constructor and returned as is by getSoftwarePack.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

public class AddNewPackageForPack {

	SoftwarePack softwarePack;
	
	public AddNewPackageForPack(SoftwarePack softwarePack) {
		this.softwarePack = softwarePack;
	}
	
	public SoftwarePack getSoftwarePack() {
		return softwarePack;
	}
}
