/*
 * Package capability describing which access policy a delivery package uses, with its title,
 * subtitle format and icon key all read from the dashboard configuration, and the shared enabled
 * image for its enablement state.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class AccessPolicyCapability extends PackageCapability {

	public AccessPolicyCapability(IAdminDashboard dashboard,
			DeliveryPackage deliveryPackage) {
		super(dashboard, deliveryPackage);
	}

	@Override
	public String getTitle() {
		return dashboard.getConfiguration().get(PackageCapabilityKeys.ACCESS_POLICY_TITLE);
	}

	@Override
	public String getSubtitle() {
		String format = dashboard.getConfiguration().get(PackageCapabilityKeys.ACCESS_POLICY_DETAILS);
		// The id stays null when the package has no policies or no access policy, and that null is
		// passed on to the root's lookup.
		String id = null;
		if(deliveryPackage.getPolicies() != null && deliveryPackage.getPolicies().getAccessPolicy() != null) {
			id = deliveryPackage.getPolicies().getAccessPolicy().getId();
		}
		AccessPolicy policy = AdminConsoleRoot.getRoot().getAccessPolicy(id);
		// A missing policy is shown as Default in the configured format; for a format such as
		// "Policy: {0}" the result is "Policy: Default".
		return MessageFormat.format(format, policy == null ? "Default" : policy.getTitle());
	}

	@Override
	public Image getIconImage(ImageSize size) {
		return Activator.getImage(size, dashboard.getConfiguration().get(PackageCapabilityKeys.ACCESS_POLICY_ICON));
	}

	@Override
	public Image getEnablementImage() {
		return dashboard.getImages().get(PackageCapabilityKeys.ENABLED_IMAGE);
	}

}
