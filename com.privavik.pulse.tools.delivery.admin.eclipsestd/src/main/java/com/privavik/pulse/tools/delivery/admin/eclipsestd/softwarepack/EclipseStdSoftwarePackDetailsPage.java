/*
 * Wires the Eclipse standard variants into the generic software pack details page. The base class
 * calls the two factory methods here to get the Eclipse package details page and software pack
 * page. The created pack page is kept in packPage. createStackedPages sets the automation root ID
 * once the base class has built its stacked pages.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackPage;

import org.eclipse.swt.widgets.Composite;

public class EclipseStdSoftwarePackDetailsPage extends SoftwarePackDetailsPage {
	
	private EclipseStdSoftwarePackPage packPage;

	public EclipseStdSoftwarePackDetailsPage(Composite parent, IAdminDashboard adminDashboard) {
		super(parent, adminDashboard);
	}


	@Override
	protected PackageDetailsPage getPackageDetailsPage(Composite parent) {
		return new EclipseStdPackageDetailsPage(parent, dashboard, this);
	}

	protected SoftwarePackPage getSoftwarePackPage(Composite treeColumnsComposites) {
	    packPage=new EclipseStdSoftwarePackPage(treeColumnsComposites, dashboard, this);
		return packPage;
	}


	@Override
	protected ConsoleDetailsPage createStackedPages(Composite parent) {
		ConsoleDetailsPage stackedPage = super.createStackedPages(parent);

		// Set after the super call, so it is applied only once the base pages exist.
		setAutomationRootID("eclipse");

		return stackedPage;
	}

}
