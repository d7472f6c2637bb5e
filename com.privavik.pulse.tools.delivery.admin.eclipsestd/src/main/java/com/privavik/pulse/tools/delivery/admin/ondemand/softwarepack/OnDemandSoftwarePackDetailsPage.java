/*
 * Specializes the software pack details page so that its stacked pages are the on-demand package
 * details page and the on-demand pack page, each created with this page as its parent page.
 * createStackedPages lets the superclass build the stack, then sets the automation root id to
 * "ondemand". getSoftwarePackPage also keeps the pack page it creates in packPage.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackPage;

import org.eclipse.swt.widgets.Composite;

public class OnDemandSoftwarePackDetailsPage extends SoftwarePackDetailsPage {
	private OnDemandSoftwarePackPage packPage;


	public OnDemandSoftwarePackDetailsPage(Composite parent, IAdminDashboard dashboard) {
		super(parent, dashboard);
	}
	
	protected PackageDetailsPage getPackageDetailsPage(Composite parent) {
		return new OnDemandPackageDetailsPage(parent, dashboard, OnDemandSoftwarePackDetailsPage.this);
	}
	
	protected SoftwarePackPage getSoftwarePackPage(Composite parent) {
		packPage = new OnDemandSoftwarePackPage(parent, dashboard, OnDemandSoftwarePackDetailsPage.this);
		return packPage;
	}
	
	protected ConsoleDetailsPage createStackedPages(Composite parent) {
		ConsoleDetailsPage detailsPage = super.createStackedPages(parent);
		// The root id is set only after the superclass has built the stacked pages.
		setAutomationRootID("ondemand");
		return detailsPage;
	}
	
}
