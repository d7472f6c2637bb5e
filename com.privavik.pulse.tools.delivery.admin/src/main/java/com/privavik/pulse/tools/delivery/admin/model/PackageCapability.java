/*
 * Abstract base for one capability of a delivery package shown in the admin dashboard. Subclasses
 * supply the title, subtitle, icon and enablement image, while the base holds the package and
 * dashboard they read from.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;

public abstract class PackageCapability {
	protected final DeliveryPackage deliveryPackage;
	protected final IAdminDashboard dashboard;

	public PackageCapability(IAdminDashboard dashboard,
			DeliveryPackage deliveryPackage) {
		this.dashboard = dashboard;
		this.deliveryPackage = deliveryPackage;
	}

	public abstract String getTitle();
	public abstract String getSubtitle();
	public abstract Image getIconImage(ImageSize size);
	public abstract Image getEnablementImage();

	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}

}
