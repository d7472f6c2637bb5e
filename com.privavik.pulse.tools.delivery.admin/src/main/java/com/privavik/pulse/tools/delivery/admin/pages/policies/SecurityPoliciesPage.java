/*
 * Supplies the security-policy form of the policies details page. The page's message, title, image
 * and group labels are all read from the dashboard configuration under security-policy keys. The
 * superclass gets security-specific master, usage and details sections, and the usage and details
 * sections each receive the master section.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class SecurityPoliciesPage extends PoliciesDetailsPage {
	public SecurityPoliciesPage(Composite parent, IAdminDashboard dashboard) {
		super( parent, dashboard );
	}
	
	@Override
	public String getPageMessage() {
		return getConfiguration().get( SecurityPoliciesKeys.PAGE_MESSAGE );
	}
	
	@Override
	public String getPageTitle() {
		return getConfiguration().get( SecurityPoliciesKeys.PAGE_TITLE );
	}
	
	@Override
	public Image getPageImage() {
		return Activator.getImage( TITLE_IMAGE_SIZE, getConfiguration().get( SecurityPoliciesKeys.PAGE_IMAGE ) );
	}
	
	@Override
	protected String getMasterGroupLabel() {
		return getConfiguration().get( SecurityPoliciesKeys.MASTER_GROUP );
	}
	
	@Override
	protected String getUsageGroupLabel() {
		return getConfiguration().get( SecurityPoliciesKeys.USAGE_GROUP );
	}
	
	@Override
	protected PoliciesMasterSection getMasterSection() {
		// A new master section is built on every call, so callers should keep the instance they
		// receive.
		return new SecurityPoliciesMasterSection( this, getDashboard() );
	}

	@Override
	protected void createUsageSection( PoliciesMasterSection masterSection ) {
		// The instance is not kept: its constructor registers it with the model root and sets it
		// up in this page.
		new SecurityPolicyUsageSection( this, getDashboard(), masterSection );
	}
	
	@Override
	protected void createDetailsSection( PoliciesMasterSection masterSection ) {
		// Unlike the usage section, the details section builds its widgets only through this
		// explicit createControls call.
		new SecurityPolicyDetailsSection( getDashboard(), masterSection ).createControls( this );

	}
}
