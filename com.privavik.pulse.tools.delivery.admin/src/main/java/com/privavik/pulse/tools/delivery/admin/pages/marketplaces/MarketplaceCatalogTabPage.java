/*
 * Lays out the Marketplace Catalog tab as two equal-width columns: the software list on the left,
 * and the selected software's details and usage metrics on the right. The constructor builds all
 * the widgets eagerly and registers the three sections with the container. It then wires the
 * list's selection changes to both right-hand sections, so picking software in the list drives
 * what they show. setModelObject adds nothing to the base container's behaviour.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MarketplaceCatalogTabPage extends ModelObjectSectionContainer {

    /**
     * Root of the tab, returned by getControl so the tab item can show it.
     */
    private TransComposite composite;

    /**
     * C'tor
     * 
     * @param stackedPage
     */
    public MarketplaceCatalogTabPage(MarketplaceDetailsPage stackedPage, Composite parent) {
        super(stackedPage.getDashboard());

        composite = new TransComposite("catalogtab", dashboard.getBranding(), parent); //$NON-NLS-1$
        composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Two columns of equal width (the true argument), one per side composite created below.
        GridLayout gl = GridLayoutUtil.toTabLayout(new GridLayout(2, true));
        composite.setLayout(gl);

        // left composite
        TransComposite leftComposite = new TransComposite("catalogtableft", dashboard.getBranding(), composite); //$NON-NLS-1$
        leftComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        gl = GridLayoutUtil.toPageLayout(new GridLayout());
        leftComposite.setLayout(gl);
        // software section
        MarketplaceCatalogSoftwareSection mcss = new MarketplaceCatalogSoftwareSection(dashboard);
        addTabSection(mcss, leftComposite);

        // right composite
        TransComposite rightComposite = new TransComposite("catalogtabright", dashboard.getBranding(), composite); //$NON-NLS-1$
        rightComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        gl = GridLayoutUtil.toPageLayout(new GridLayout());
        rightComposite.setLayout(gl);

        // details section
        MarketplaceCatalogSelectedDetailsSection mcsds = new MarketplaceCatalogSelectedDetailsSection(dashboard);
        // The details and metrics sections share one composite and are added in this order.
        addTabSection(mcsds, rightComposite);

        // metrics section
        MarketplaceCatalogSelectedMetricsSection mcsms = new MarketplaceCatalogSelectedMetricsSection(dashboard);
        addTabSection(mcsms, rightComposite);

        // configure listener
        mcss.addSelectionChangedListener(mcsds);
        mcss.addSelectionChangedListener(mcsms);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer#getControl()
     */
    @Override
    public Control getControl() {
        return composite;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.tools.delivery.admin.pages.ModelObjectSectionContainer#setModelObject(com.privavik.pulse.common.delivery.model
     * .ModelObject)
     */
    @Override
    public void setModelObject(ModelObject object) {
        super.setModelObject(object);
    }

}
