/*
 * Lays out the software tab of the package details page as two equal-width columns. The left
 * column holds the section for browsing available extra software above a pack-versions section
 * that a subclass supplies. The right column holds the selected-software section above a
 * marketplaces section. The constructor builds the sections in that order and then sets the browse
 * section's addition listener to the selected section's visualization. The create methods are
 * protected, so a subclass can override each one, and getControl exposes the outer composite for
 * the tab.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class PackageSoftwareTabPage extends ModelObjectSectionContainer{

    private TransComposite composite;
    /**
     * Read by createSelectedSoftwareSection, so the constructor assigns it before building any
     * section.
     */
    private boolean includeSimulatedPacks;
    
    public PackageSoftwareTabPage(String automationProductBase, final PackageDetailsPage parentPage,
    		Composite parent, boolean includeSimulatedPacks){
        super(parentPage.getDashboard());
        this.includeSimulatedPacks = includeSimulatedPacks;
        composite = new TransComposite("softwarecomp", dashboard.getBranding(), parent);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns with makeColumnsEqualWidth set to true.
        composite.setLayout(GridLayoutUtil.toTabLayout(new GridLayout(2, true)));

        TransComposite leftColumn = new TransComposite("softwareleft", dashboard.getBranding(), composite);
        leftColumn.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(1, false)));
        leftColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The browse section is created first because the selected section takes it as a
        // constructor argument.
        PackageBrowseExtraSoftwareSection browseExtraSoftwareSection = createAvailableSoftwareSection(automationProductBase, leftColumn);
        
        // The subclass-supplied versions section goes below the browse section in the left column.
        addTabSection(createPackVersionsSection(parentPage), leftColumn);

        TransComposite rightColumn = new TransComposite("softwareright", dashboard.getBranding(), composite);
        rightColumn.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout(1, false)));
        rightColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        PackageSelectedExtraSoftwareSection selectedSoftwareSection = createSelectedSoftwareSection(
		        automationProductBase, rightColumn, browseExtraSoftwareSection);

        createMarketplacesSection(dashboard, rightColumn);
        
        //connect browse section with selected software section
        browseExtraSoftwareSection.setSoftwareAdditionListener(selectedSoftwareSection.getExtraSoftwareVisualization());
    }

	/**
	 * Builds the lower section of the right column; by default it adds a
	 * PackageMarketplacesSection.
	 */
	protected void createMarketplacesSection(IAdminDashboard dashboard,
			TransComposite rightColumn) {
		addTabSection(new PackageMarketplacesSection(dashboard), rightColumn);
	}
    
	protected PackageBrowseExtraSoftwareSection createAvailableSoftwareSection(
			String automationProductBase, TransComposite leftColumn) {
		PackageBrowseExtraSoftwareSection browseExtraSoftwareSection = new PackageBrowseExtraSoftwareSection(
				automationProductBase, dashboard);
		Control extraSoftwareSection = addTabSection(
				browseExtraSoftwareSection, leftColumn);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // A preferred height of 100; with vertical grab, the section still stretches to fill the
        // column.
        gridData.heightHint = 100;
        extraSoftwareSection.setLayoutData(gridData);
		return browseExtraSoftwareSection;
	}

	protected PackageSelectedExtraSoftwareSection createSelectedSoftwareSection(
			String automationProductBase, TransComposite rightColumn, PackageBrowseExtraSoftwareSection softwareBrowser) {
		PackageSelectedExtraSoftwareSection selectedSoftwareSection = new PackageSelectedExtraSoftwareSection(
				automationProductBase, dashboard, includeSimulatedPacks, softwareBrowser);
		Control selectedSoftwareControl = addTabSection(selectedSoftwareSection,
				rightColumn);
		GridData selectedSoftwareGridData = new GridData(GridData.FILL,
				GridData.FILL, true, true);
		// Twice the browse section's preferred height of 100.
		selectedSoftwareGridData.heightHint = 200;
		selectedSoftwareControl.setLayoutData(selectedSoftwareGridData);
		return selectedSoftwareSection;
	}

	/**
	 * Each concrete tab supplies its versions section, given the details page it belongs to.
	 */
	protected abstract ConsoleVersionedModelObjectSection<?> createPackVersionsSection(
			final PackageDetailsPage parentPage);
    
    /**
     * Returns the outer two-column composite created in the constructor.
     */
    public Control getControl(){
        return composite;
    }
}
