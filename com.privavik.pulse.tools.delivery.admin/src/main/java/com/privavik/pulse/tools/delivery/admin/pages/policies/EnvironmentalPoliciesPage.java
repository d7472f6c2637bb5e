/*
 * Fills in the policies details page for environmental policies. Page texts and the page image
 * come from the configuration through EnvironmentalPoliciesKeys. The master, usage and details
 * sections are the environmental variants, and the usage and details sections are built around a
 * given master section.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class EnvironmentalPoliciesPage extends PoliciesDetailsPage {

	public EnvironmentalPoliciesPage(Composite parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getPageMessage() {
		return getConfiguration().get(EnvironmentalPoliciesKeys.PAGE_MESSAGE);
	}

	@Override
	public String getPageTitle() {
		return getConfiguration().get(EnvironmentalPoliciesKeys.PAGE_TITLE);
	}

	@Override
	protected PoliciesMasterSection getMasterSection() {
		// Builds a new master section on every call.
		return new EnvironmentalPoliciesMasterSection(this, getDashboard());
	}

	@Override
	public Image getPageImage() {
		// The configuration yields the image name for PAGE_IMAGE, which the activator then loads
		// at the title image size.
		return Activator.getImage(TITLE_IMAGE_SIZE, getConfiguration().get(EnvironmentalPoliciesKeys.PAGE_IMAGE));
	}

	@Override
	protected String getMasterGroupLabel() {
		return getConfiguration().get(EnvironmentalPoliciesKeys.MASTER_GROUP);
	}

	@Override
	protected String getUsageGroupLabel() {
		return getConfiguration().get(EnvironmentalPoliciesKeys.USAGE_GROUP);
	}

	@Override
	protected void createUsageSection(PoliciesMasterSection masterSection) {
		// The usage section is not kept; it is given this page and the master section.
		new EnvironmentalPolicyUsageSection(this, getDashboard(), masterSection);
	}

	@Override
	protected void createDetailsSection(PoliciesMasterSection masterSection) {
		new EnvironmentalPolicyDetailsSection(getDashboard(), masterSection).createControls(this);
	}

}
