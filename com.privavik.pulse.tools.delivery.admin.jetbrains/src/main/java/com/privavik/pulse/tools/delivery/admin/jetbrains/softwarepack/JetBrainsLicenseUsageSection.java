/*
 * Specializes the shared license usage section for the IntelliJ family pack: the constructor hands
 * parent, dashboard and context unchanged to the superclass, and the only override returns the
 * fixed metric id "IntelliJ" whatever the context holds.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.IDetailsSection;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.LicenseUsageSection;

import org.eclipse.swt.widgets.Composite;

public class JetBrainsLicenseUsageSection extends LicenseUsageSection implements
		IDetailsSection {

	public JetBrainsLicenseUsageSection(Composite parent,
			IAdminDashboard dashboard, IConfigurationContext context) {
		super(parent, dashboard, context);
	}

	@Override
	public String getFamilyPackMetricId() {
		return "IntelliJ";
	}

}
