/*
 * Supplies the delegation-policy variant of the policies details page. Its overrides of
 * PoliciesDetailsPage hooks read the page message, title, image and group labels from the
 * dashboard configuration through DelegationPoliciesKeys. It also builds the delegation-specific
 * master, usage and details sections. The master section is passed to the usage and details
 * sections so they can follow its selection. getIntroductionInfo describes how the page is linked
 * from the introduction pages.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPageInfo;
import com.privavik.pulse.tools.delivery.admin.pages.introduction.IntroductionPagesKeys;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * "Delegation policies details" page.
 * 
 */
public class DelegationPoliciesPage extends PoliciesDetailsPage {

	public DelegationPoliciesPage(Composite parent, IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	public String getPageMessage() {
		IConfigurationContext cfg = getConfiguration();		
		return cfg.get(DelegationPoliciesKeys.PAGE_MESSAGE);		
	}

	public String getPageTitle() {
		IConfigurationContext cfg = getConfiguration();		
		return cfg.get(DelegationPoliciesKeys.PAGE_TITLE);		
	}

	/**
	 * The image key comes from configuration, and Activator loads that image at the inherited
	 * TITLE_IMAGE_SIZE.
	 */
	public Image getPageImage() {
		IConfigurationContext cfg = getConfiguration();		
		return Activator.getImage(TITLE_IMAGE_SIZE, cfg.get(DelegationPoliciesKeys.PAGE_IMAGE));
	}

	@Override
	protected String getMasterGroupLabel() {
		IConfigurationContext cfg = getConfiguration();		
		return cfg.get(DelegationPoliciesKeys.MASTER_GROUP);
	}

	@Override
	protected String getUsageGroupLabel() {
		IConfigurationContext cfg = getConfiguration();		
		return cfg.get(DelegationPoliciesKeys.USAGE_GROUP);
	}

	@Override
	protected DelegationPoliciesMasterSection getMasterSection() {
		// A new master section is created on every call; nothing here caches it.
		return new DelegationPoliciesMasterSection(this, getDashboard());
	}

	@Override
	protected void createUsageSection(PoliciesMasterSection master) {
		// The section is not stored here. Its own constructor registers it with AdminConsoleRoot
		// as a model listener.
		new DelegationPolicyUsageSection(this, getDashboard(), master);
	}

	@Override
	protected void createDetailsSection(PoliciesMasterSection delegationPolicyMasterSection) {
		// The details section's constructor takes no parent, so createControls(this) must follow
		// to build its widgets on this page.
		DelegationPolicyDetailsSection detailsSection =
			new DelegationPolicyDetailsSection(getDashboard(), delegationPolicyMasterSection);
		detailsSection.createControls(this);
	}
	
	public IntroductionPageInfo getIntroductionInfo() {
		// The third argument is a fixed string identifier, unlike the first two, which are
		// IntroductionPagesKeys constants.
		return new IntroductionPageInfo(IntroductionPagesKeys.DELEGATION_POLICY_LINK,
									    IntroductionPagesKeys.DELEGATION_POLICY_IMAGE,
									    "introduction.pages.delegation.policy");
	}
	
}
