/*
 * Builds the RCP product tab as a composite that fills its parent with two equal-width grid
 * columns. The product mode section and the capabilities section are added to it as tab sections.
 * After both are added, the product mode section builds its stack of mode detail panels in the
 * same composite, so the stack comes after the two sections in the grid. getControl returns that
 * composite as the page's control.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.EclipseStdPackageDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EclipseStdProductTabPage extends ModelObjectSectionContainer {

	protected EclipseStdPackageDetailsPage detailsPage;
	protected CTabFolder tabFolder;
	private TransComposite composite;

	public EclipseStdProductTabPage(EclipseStdPackageDetailsPage detailsPage,
			Composite parent) {
		// The superclass takes the dashboard from the details page, and the dashboard field used
		// below is inherited and set by this call.
		super(detailsPage.getDashboard());
		this.detailsPage = detailsPage;

		composite = new TransComposite("rcpcomp", dashboard.getBranding(),
				parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

		RCPProductModeSection productModeSection = new RCPProductModeSection(
				dashboard);
		addTabSection(productModeSection, composite);

		RCPCapabilitiesSection section = new RCPCapabilitiesSection(dashboard);
		addTabSection(section, composite);

		// create the stack for swapping product mode details
		productModeSection.createDetailsStack(this, composite);
	}

	@Override
	public Control getControl() {
		return composite;
	}

}
