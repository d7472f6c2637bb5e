/*
 * Lays out a package's testing tab as a composite with two equal-width columns. It holds the
 * build-and-verify, build-notes and build-results sections, added in that order. The composite is
 * created in the constructor and returned by getControl, and setModelObject hands the object
 * straight to the inherited section container.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.testing.PackageBuildResultsSection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageTestingTabPage extends ModelObjectSectionContainer {

	private TransComposite composite;

	public PackageTestingTabPage(PackageDetailsPage page, Composite parent) {
		super(page.getDashboard());
		// dashboard is the inherited field, set by the super call from the details page's
		// dashboard.
		composite = new TransComposite("testingcomp", dashboard.getBranding(), parent);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));
		addTabSection(new PackageBuildAndVerifySection(dashboard), composite);
		addTabSection(new PackageBuildNotesSection(dashboard), composite);
		addTabSection(new PackageBuildResultsSection(dashboard), composite);
	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public void setModelObject(ModelObject object) {
		super.setModelObject(object);
	}

}
