/*
 * Builds the access-policy version of the policies details page. Its title, message, group labels
 * and title image all come from the dashboard configuration under AccessPoliciesKeys. The three
 * section hooks create the access-policy master, usage and details sections, and the usage and
 * details sections are both handed the master section.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class AccessPoliciesPage extends PoliciesDetailsPage {
	
	public AccessPoliciesPage(Composite parent, IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getPageMessage() {
		return getConfiguration().get(AccessPoliciesKeys.PAGE_MESSAGE);
	}

	public String getPageTitle() {
		return getConfiguration().get(AccessPoliciesKeys.PAGE_TITLE);
	}
	
	public Image getPageImage() {
		return Activator.getImage(TITLE_IMAGE_SIZE,
				getConfiguration().get(AccessPoliciesKeys.PAGE_IMAGE));
	}

	@Override
	protected String getMasterGroupLabel() {
		return getConfiguration().get(AccessPoliciesKeys.MASTER_GROUP);
	}

	@Override
	protected String getUsageGroupLabel() {
		return getConfiguration().get(AccessPoliciesKeys.USAGE_GROUP);
	}

	@Override
	protected PoliciesMasterSection getMasterSection() {
		return new AccessPoliciesMasterSection(this, getDashboard());
	}

	@Override
	protected void createUsageSection(PoliciesMasterSection masterSection) {
		new AccessPolicyUsageSection(this, getDashboard(), masterSection); 
	}

	@Override
	protected void createDetailsSection(PoliciesMasterSection masterSection) {
		// Unlike the usage section, the details section builds its controls only when
		// createControls is called on it, so that call must stay.
		new AccessPolicyDetailsSection(getDashboard(), masterSection).createControls(this);
	}

}
