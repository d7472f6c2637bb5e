/*
 * One version of a bundled package: a mutable list of its software, which callers fill through the
 * getter.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.ArrayList;
import java.util.List;

public class BundledDeliveryPackageVersion {

	private final List<BundledDeliveryPackageVersionSoftware> software = new ArrayList<BundledDeliveryPackageVersionSoftware>();

	public List<BundledDeliveryPackageVersionSoftware> getSoftware() {
		return software;
	}
}
