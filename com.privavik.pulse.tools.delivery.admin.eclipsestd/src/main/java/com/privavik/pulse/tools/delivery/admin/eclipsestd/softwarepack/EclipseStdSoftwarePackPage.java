/*
 * Lays out the Eclipse standard software pack page as three sections: packages, license usage and
 * metrics. createContents installs system-wide package access control before adding the sections.
 * addOpenListener forwards to the packages section. getPageMessage takes its text from the
 * configuration under the Eclipse-specific key.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack;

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

public class EclipseStdSoftwarePackPage extends SoftwarePackPage {

	private PackagesSection packagesSection;

	public EclipseStdSoftwarePackPage(Composite parent,
			IAdminDashboard dashboard, SoftwarePackDetailsPage parentContainer) {
		super(parent, dashboard, parentContainer);
	}

	public void setPageLayout() {
		// Two columns of equal width; the sections are placed in the order they are added in
		// createContents.
		setLayout(GridLayoutUtil.toPageLayout(new GridLayout(2, true)));
	}

	public void createContents() {
		setAccessControl(new SystemWideDeliveryPackageAccessControl());
		
		// Kept in a field because addOpenListener needs it later.
		packagesSection = new PackagesSection(this, branding, getDashboard(), true);
		addSection(packagesSection);
	
		addSection(new LicenseUsageSection(this, dashboard, getConfiguration()));
		addSection(new MetricsSection(this, branding, getConfiguration(), getDashboard()));
	}

	public void addOpenListener(IOpenListener listener) {
		// packagesSection is only assigned in createContents, so calling this earlier dereferences
		// null.
		packagesSection.addOpenListener(listener);
	}

	@Override
	public String getPageMessage() {
		return getConfiguration().get(SoftwarePackDetailsKeys.SOFTWARE_PACK_PAGE_ECLIPSE_MESSAGE);
	}
}
