/*
 * Pairs a delivery package with the package details tab to open for it, as a selection value; both
 * are required and are set only in the constructor.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;

/**
 * Key/value object for selection model of delivery package selection.
 * 
 */
public class OpenPackageDetailsTab {
	private DeliveryPackage deliveryPackage;
	private PackageDetailsPage.Tab tab;

	public OpenPackageDetailsTab(DeliveryPackage deliveryPackage, PackageDetailsPage.Tab tab) {
		// A null for either argument throws IllegalStateException, so both getters always return
		// non-null values.
		if (deliveryPackage == null)
			throw new IllegalStateException("deliveryPackage cannot be null");
		if (tab == null)
			throw new IllegalStateException("tab cannot be null");
		this.deliveryPackage = deliveryPackage;
		this.tab = tab;
	}

	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}

	public PackageDetailsPage.Tab getTab() {
		return tab;
	}
}
