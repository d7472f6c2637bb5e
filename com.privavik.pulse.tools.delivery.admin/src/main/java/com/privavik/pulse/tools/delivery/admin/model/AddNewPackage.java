/*
 * Holds one SoftwarePack given at construction and hands it back through getSoftwarePack, with no
 * other behavior.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;

public class AddNewPackage {

	SoftwarePack softwarePack;
	
	public AddNewPackage(SoftwarePack softwarePack) {
		this.softwarePack = softwarePack;
	}
	
	public SoftwarePack getSoftwarePack() {
		return softwarePack;
	}
}
