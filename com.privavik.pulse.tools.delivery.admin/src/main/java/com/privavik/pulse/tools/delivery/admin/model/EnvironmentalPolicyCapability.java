/*
 * Package capability for a delivery package's environmental policy, with its title, subtitle
 * format and icon read from the dashboard configuration, and the shared enabled image for its
 * enablement state.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class EnvironmentalPolicyCapability extends PackageCapability {

	public EnvironmentalPolicyCapability(IAdminDashboard dashboard,
			DeliveryPackage deliveryPackage) {
		super(dashboard, deliveryPackage);
	}

	@Override
	public String getTitle() {
		return dashboard.getConfiguration().get(PackageCapabilityKeys.ENVIRONMENTAL_POLICY_TITLE);
	}

	@Override
	public String getSubtitle() {
		String format = dashboard.getConfiguration().get(PackageCapabilityKeys.ENVIRONMENTAL_POLICY_DETAILS);
		// The id is null when the package has no policies or no environmental policy; the root's
		// lookup then decides what that null yields.
		String id = null;
		if(deliveryPackage.getPolicies() != null && deliveryPackage.getPolicies().getEnvironmentalPolicy() != null) {
			id = deliveryPackage.getPolicies().getEnvironmentalPolicy().getId();
		}
		EnvironmentalPolicy policy = AdminConsoleRoot.getRoot().getEnvironmentalPolicy(id);
		// Unlike the access policy capability, a missing policy bypasses the configured format and
		// returns the literal "Not customized"; a found policy fills {0} with its title.
		if (policy == null) {
			return "Not customized";
		}
		return MessageFormat.format(format, policy.getTitle());
	}

	@Override
	public Image getIconImage(ImageSize size) {
		return Activator.getImage(size, dashboard.getConfiguration().get(PackageCapabilityKeys.ENVIRONMENTAL_POLICY_ICON));
	}

	@Override
	public Image getEnablementImage() {
		return dashboard.getImages().get(PackageCapabilityKeys.ENABLED_IMAGE);
	}

}
