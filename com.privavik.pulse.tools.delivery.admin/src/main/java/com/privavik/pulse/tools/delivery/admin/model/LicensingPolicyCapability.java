/*
 * Describes the licensing-policy capability of a delivery package for display. Title, subtitle and
 * icon come from the dashboard configuration under the licensing-policy keys, and the enablement
 * image is always the shared enabled image.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;

public class LicensingPolicyCapability extends PackageCapability {

	public LicensingPolicyCapability(IAdminDashboard dashboard,
			DeliveryPackage deliveryPackage) {
		super(dashboard, deliveryPackage);
	}

	@Override
	public String getTitle() {
		return dashboard.getConfiguration().get(
				PackageCapabilityKeys.LICENSING_POLICY_TITLE);
	}

	@Override
	public String getSubtitle() {
		return dashboard.getConfiguration().get(
				PackageCapabilityKeys.LICENSING_POLICY_DETAILS);
	}

	/**
	 * The configuration value for the icon key is handed to Activator.getImage together with the
	 * requested size.
	 */
	@Override
	public Image getIconImage(ImageSize size) {
		return Activator.getImage(size, dashboard.getConfiguration().get(
				PackageCapabilityKeys.LICENSING_POLICY_ICON));
	}

	/**
	 * Never returns the disabled image, whatever the state of the package.
	 */
	@Override
	public Image getEnablementImage() {
		return dashboard.getImages().get(PackageCapabilityKeys.ENABLED_IMAGE);
	}

}
