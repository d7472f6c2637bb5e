/*
 * Builds the dashboard details page as a grid of two equal columns. The left column holds the
 * jumpstart and alerts-history sections, and the right column holds the top-packages and
 * system-metrics sections. The page's title, welcome message and image are read from the page
 * configuration through DashboardKeys.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DashboardPage extends ConsoleDetailsPage {
    public DashboardPage(String legacyPageType, Composite parentComposite, final IAdminDashboard dashboard) {
        super(legacyPageType, parentComposite, dashboard);
    }

    @Override
    public void setPageLayout() {
        // The true flag gives both columns equal width, and the two TransComposites created in
        // createContents fill the cells left to right in creation order.
        setLayout(GridLayoutUtil.toPageLayout(new GridLayout(2, true)));
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.widthHint = 400;
        setLayoutData(layoutData);
    }

    @Override
    public void createContents() {
        // The left column must be created before the right one, because the grid places children
        // in the order they are constructed.
        final TransComposite leftColumn = new TransComposite("left", dashboard.getBranding(), this);
        leftColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        leftColumn.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
        
        new DashboardJumpstartSection(dashboard).createControls(leftColumn);
        new DashboardAlertsHistorySection(dashboard, 
                7,
                6,
                DashboardKeys.ALERTS_SECTION_TITLE,
                DashboardKeys.ALERTS_NO_ALERTS_FOUND_MESSAGE
              ).createControls(leftColumn);
        
        final TransComposite rightColumn = new TransComposite("right", dashboard.getBranding(), this);
        rightColumn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        rightColumn.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
        
        DashboardTopPackagesSection topPackages = new DashboardTopPackagesSection(dashboard);
        topPackages.createControls(rightColumn);
        // Only the right-column sections are registered with addSection; the jumpstart and alerts
        // sections are built into the left column but not registered.
        this.addSection(topPackages);
        
        DashboardSystemMetricsSection systemMetrics = new DashboardSystemMetricsSection(dashboard);
        systemMetrics.createControls(rightColumn);
        this.addSection(systemMetrics);
    }

    /**
     * For example, a user whose only package is awaiting a delete commit still matches the filter,
     * so they get the welcome-back text, not the first-time welcome.
     */
    @Override
    public String getPageMessage() {
        // welcome first-time users when no active or delete-pending packages exist
        if (AdminConsoleRoot.getRoot().getPackages(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE_OR_DELETE_PENDING_COMMIT).isEmpty()){
            return getConfiguration().get(DashboardKeys.PAGE_MESSAGE_WELCOME);    
        } else {
            return getConfiguration().get(DashboardKeys.PAGE_MESSAGE_WELCOME_BACK);
        }
    }

    @Override
    public String getPageTitle() {
        return getConfiguration().get(DashboardKeys.PAGE_TITLE);
    }

    @Override
    public Image getPageImage() {
        // The configured image key value is resolved by Activator at the TITLE_IMAGE_SIZE
        // inherited from ConsoleDetailsPage.
        return Activator.getImage(TITLE_IMAGE_SIZE, getConfiguration().get(DashboardKeys.PAGE_IMAGE));
    }


}
