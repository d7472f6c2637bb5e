package com.privavik.pulse2.tools.bundlercp;

import java.util.Collection;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * What {@link BundleRCPTools#bundle} published: the product's id and its installable units.
 */
public class BundleResult {

	private final String productID;
	private final Collection<IInstallableUnit> ius;

	public BundleResult(String productID, Collection<IInstallableUnit> ius) {
		this.productID = productID;
		this.ius = ius;
	}

	public String getProductID() {
		return productID;
	}

	public Collection<IInstallableUnit> getIUs() {
		return ius;
	}
}
