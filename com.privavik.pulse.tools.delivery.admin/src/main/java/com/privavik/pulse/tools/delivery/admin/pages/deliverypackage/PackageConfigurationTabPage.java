/*
 * Builds the package configuration tab as two equal-width columns. Access control and workspace
 * sections go on the left, and policies and associated groups on the right, each registered
 * through addTabSection with its column as parent. The constructor does all the building, and
 * getControl returns the outer composite.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageConfigurationTabPage extends ModelObjectSectionContainer {

	private TransComposite composite;

	public PackageConfigurationTabPage(PackageDetailsPage packageDetailsPage,
			Composite parent) {
		super(packageDetailsPage.getDashboard());
		this.composite = new TransComposite("configurationcomp", dashboard.getBranding(),
				parent);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Equal-width two-column grid; the two child composites fill its cells in creation order,
		// left column first.
		composite.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2,true)));

		TransComposite leftColumn = new TransComposite("configurationleft", dashboard.getBranding(),
				composite);
		leftColumn.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftColumn.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));

		// Sections are stacked in the order they are added, so this order fixes their vertical
		// position in the column.
		addTabSection(new PackageAccessControlSection(dashboard), leftColumn);
		addTabSection(new PackageWorkspaceSection(dashboard), leftColumn);
		
		TransComposite rightColumn = new TransComposite("configurationright", dashboard.getBranding(),
				composite);
		rightColumn.setLayoutData(new GridData(GridData.FILL_BOTH));
		rightColumn.setLayout(GridLayoutUtil.toPageLayout(new GridLayout()));
		

		addTabSection(new PackagePoliciesSection(dashboard), rightColumn);
		addTabSection(new PackageAssociatedGroupsSection(dashboard), rightColumn);

	}

	@Override
	public Control getControl() {
		return composite;
	}

}
