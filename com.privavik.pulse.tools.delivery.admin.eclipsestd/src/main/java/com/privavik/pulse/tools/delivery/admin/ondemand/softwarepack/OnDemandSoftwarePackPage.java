/*
 * Builds the on-demand software pack page as a two-column grid whose columns have equal width.
 * createContents first sets a SystemWideDeliveryPackageAccessControl, then adds the on-demand
 * packages section, a license usage section and a metrics section, in that order. Open listeners
 * are forwarded to the packages section, so addOpenListener needs createContents to have run
 * first. The page message is read from configuration.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.tools.delivery.admin.accesscontrol.SystemWideDeliveryPackageAccessControl;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.LicenseUsageSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.MetricsSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.PackagesSection;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackPage;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class OnDemandSoftwarePackPage extends SoftwarePackPage {
	private PackagesSection packagesSection;

	public OnDemandSoftwarePackPage(Composite parent, IAdminDashboard dashboard, SoftwarePackDetailsPage parentPage) {
		super(parent, dashboard, parentPage);
	}
	
	
	public void setPageLayout() {
		this.setLayout(GridLayoutUtil.toPageLayout(new GridLayout(2, true)));
	}
	
	public void createContents() {
		setAccessControl(new SystemWideDeliveryPackageAccessControl());

		// The packages section is kept in a field because addOpenListener delegates to it; the
		// other two sections are only added.
		packagesSection = new OnDemandPackagesSection(this, branding, getDashboard());
		addSection(packagesSection);

		addSection(new LicenseUsageSection(this, dashboard, getConfiguration()));
		
		addSection(new MetricsSection(this, branding, getConfiguration(), getDashboard()));
	}
	
	
	public void addOpenListener(IOpenListener list) {
		packagesSection.addOpenListener(list);
	}
	
	
	public String getPageMessage() {
		return getConfiguration().get(SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_ON_DEMAND_MESSAGE);
	}
}
