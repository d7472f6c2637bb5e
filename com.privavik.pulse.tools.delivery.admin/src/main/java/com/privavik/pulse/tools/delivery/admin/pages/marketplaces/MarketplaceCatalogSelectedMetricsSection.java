/*
 * Shows usage metrics for the catalog software picked in a marketplace catalog. It uses a table of
 * four label/value rows and a weekly graph, with an empty placeholder stacked behind them in one
 * group. The software list calls selectionChanged with each new pick. That method builds a
 * compound metric ID from the selection's source, its ID and the current marketplace's ID, then
 * feeds the ID to both the graph and updateLicenseUsage and raises the details panel. A null
 * selection, or any model update carrying a MarketplaceCatalog, swaps back to the empty panel.
 * doCreateControls must run before either path, because both use the fields it fills.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransSeparator;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;
import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.metrics.MetricEntity;
import com.privavik.pulse.installer.model.delivery.MetricIDService;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareType;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.metrics.DeliveryMetricsVisualization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Shows the selected software metrics
 * 
 * 
 */
public class MarketplaceCatalogSelectedMetricsSection extends
        ConsoleVersionedModelObjectSection<Marketplace> implements
        IMarketplaceCatalogSelectionChangeListener {

    private TransGroup group;
    /**
     * Swaps the group between detailsComposite and emptyComposite; its topControl alone records
     * which panel is visible.
     */
    private StackLayout stackLayout;
    private TransComposite detailsComposite;
    private TransComposite emptyComposite;
    /**
     * Table of MarketplaceMetric rows; its input is set only by the task that updateLicenseUsage
     * posts.
     */
    private TransTableViewer metricsViewer;
    private DeliveryMetricsVisualization graph;

    /**
     * C'tor
     * 
     * @param dashboard
     */
    public MarketplaceCatalogSelectedMetricsSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    @Override
    protected Control doCreateControls(Composite parent) {
        // Both panels are children of this group, which lets the group's StackLayout show exactly
        // one of them at a time.
        group = new TransGroup("metricsgroup", getDashboard().getBranding(),
                parent);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stackLayout = new StackLayout();
        group.setLayout(stackLayout);
        group.setText("Selected Software Usage Metrics"); //TODO: i18n
        detailsComposite = new TransComposite("catalogdetails", getDashboard().getBranding(), group);
        detailsComposite.setBackgroundContributor(group);
        GridLayout layout = GridLayoutUtil
                .toGroupWithTableLayout(new GridLayout(1, false));
        detailsComposite.setLayout(layout);

        metricsViewer = new MarketplaceMetricVisualization(getDashboard()
                .getBranding()).createViewer(detailsComposite);
        metricsViewer.getTable().setBackgroundContributor(group);
        GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
        // The table grabs extra space both ways and asks for 90 pixels of height.
        gd.heightHint = 90;
        metricsViewer.getTable().setLayoutData(gd);
        // ArrayContentProvider lets updateLicenseUsage pass its plain List straight in as input.
        metricsViewer.setContentProvider(new ArrayContentProvider());

        this.graph = new DeliveryMetricsVisualization(getDashboard());
        // The graph is given week resolution and 91 before create builds its controls.
        this.graph.init(CorrelationResolution.WEEK, 91);
        this.graph.create(detailsComposite, group);
        // Unlike the table, the graph does not grab vertical space and keeps a 124 pixel hint, so
        // any extra height goes to the table.
        gd = new GridData(GridData.FILL, GridData.FILL, true, false);
        gd.heightHint = 124;
        gd.horizontalIndent = 4;
        // The graph has its own StackLayout; these margins inset its content by 4 pixels on every
        // side, matching the 4 pixel indent above.
        graph.getStackLayout().marginWidth = 4;
        graph.getStackLayout().marginHeight = 4;
        graph.getControl().setLayoutData(gd);

        emptyComposite = new TransComposite("empty", getDashboard().getBranding(), group);
        emptyComposite.setBackgroundContributor(group);
        // Starts on the details panel even though nothing is selected yet, so the table and graph
        // show no data until selectionChanged runs.
        stackLayout.topControl = detailsComposite;

        group.addAction(new TransSeparator());

        group.addAction(new DeliveryHelpAction(getDashboard(),
                AdminHelpLink.marketplace_software_usage));

        return group;
    }

    @Override
    protected void modelUpdated(ModelObject... objects) {
        // Reacts at most once per call: the first MarketplaceCatalog found triggers modelChanged
        // and stops the loop. Updates with no catalog, or an empty array, leave the panel as it
        // is.
        for (ModelObject object : objects) {
            if (object instanceof MarketplaceCatalog) {
                modelChanged();
                break;
            }
        }
    }

    @Override
    protected void modelChanged() {
        // A changed catalog may no longer contain the old selection, so the details are hidden.
        // layout(true) is needed for the StackLayout to show the new top control.
        stackLayout.topControl = emptyComposite;
        group.layout(true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.tools.delivery.admin.pages.marketplaces.
     * IMarketplaceCatalogSelectionChangeListener
     * #selectionChanged(com.privavik.pulse.common.delivery.model.ModelObject,
     * com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware
     * )
     */
    public void selectionChanged(ModelObject selectedCatalog,
            MarketplaceCatalogSoftware selection) {
        // A null selection only shows the empty panel; the graph and table keep whatever input
        // they had.
        if (selection == null) {
            stackLayout.topControl = emptyComposite;
            group.layout(true);
            return;
        }

        // Pack-exposed software is keyed by its raw ID, while every other type has its ID
        // converted by MetricIDService first. For source "s", ID "p" and marketplace ID "m", a
        // pack yields "s::p::m". Both keys end with the current model object's ID, so the same
        // software gives different keys under different marketplaces.
        if (selection.getType() == SecureCatalogSoftwareType.PACK_EXPOSED_SOFTWARE) {
            // compound key: source::pack id::marketplace id
            String metricID = new StringBuilder().append(selection.getSource())
                    .append("::")
                    // pack id
                    .append(selection.getId()).append("::").append(getModelObject().getId()).toString();
            // The graph and the table get the same type and key in each branch, so both describe
            // one entity.
            graph.setInput(new MetricEntity(
                    GlobalMetricsEntityType.PACK_SOFTWARE_MARKETPLACE, metricID));
            updateLicenseUsage(
                    GlobalMetricsEntityType.PACK_SOFTWARE_MARKETPLACE, metricID);
        } else {
            // compound key: source::library metric id::marketplace id
            String metricID = new StringBuilder().append(selection.getSource())
                    .append("::")
                    // library id
                    .append(MetricIDService.installableUnitIDToMetricID(selection.getId(), 32))
                    .append("::").append(getModelObject().getId()).toString();
            graph.setInput(new MetricEntity(
                    GlobalMetricsEntityType.LIBRARY_SOFTWARE_MARKETPLACE, metricID));
            updateLicenseUsage(
                    GlobalMetricsEntityType.LIBRARY_SOFTWARE_MARKETPLACE,
                    metricID);
        }
        // The details panel is raised after the graph input is set and the table update has been
        // queued.
        stackLayout.topControl = detailsComposite;
        group.layout(true);
    }

    /**
     * Builds four rows in a fixed order (first install, latest install, 30-day usage, all-time
     * installs) and hands them to the table on the UI thread. Values come from the metrics entity
     * that the console root holds for type and metricID. When there is no entity, the rows get
     * placeholders: "-" for dates and "0 systems" for counts.
     */
    private void updateLicenseUsage(GlobalMetricsEntityType type, String metricID) {
        final List<MarketplaceMetric> metrics = new ArrayList<MarketplaceMetric>();
        GlobalMetricsEntity metric = AdminConsoleRoot.getRoot().getMetrics(type, metricID);
        if (metric != null) {
            // The no-argument SimpleDateFormat uses the default pattern and symbols of the default
            // locale.
            SimpleDateFormat df = new SimpleDateFormat();
            GlobalMetricsEntityValue v = metric
                    .getValue(GlobalMetricsEntityValueType.USAGE);
            GlobalMetricsEntityValue i = metric
                    .getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
            // A missing INSTALL_ALLTIME value becomes -1, which prints as "-", and a missing value
            // counts as 0. Usage and install are read independently, so one can be absent while
            // the other still shows.
            long installedFirst = i == null ? -1 : i.getFirst();
            long installedLast = i == null ? -1 : i.getLast();
            int usageValue = v == null ? 0 : v.getCount();
            int installValue = i == null ? 0 : i.getCount();

            metrics.add(new MarketplaceMetric("First install on", "" //$NON-NLS-1$ //TODO: i18n
                    + (installedFirst == -1 ? "-" : df //$NON-NLS-1$
                            .format(new Date(installedFirst)))));
            metrics.add(new MarketplaceMetric("Latest install on", "" //$NON-NLS-1$ //TODO: i18n
                    + (installedLast == -1 ? "-" : df.format(new Date( //$NON-NLS-1$
                            installedLast)))));
            metrics.add(new MarketplaceMetric("Usage; last 30 days", "" //$NON-NLS-1$ //TODO: i18n
                    + format(usageValue)));
            metrics.add(new MarketplaceMetric("All-time installations", "" //$NON-NLS-1$ //TODO: i18n
                    + format(installValue)));

        } else {
            metrics.add(new MarketplaceMetric("First install on", "-")); //$NON-NLS-1$ //TODO: i18n
            metrics.add(new MarketplaceMetric("Latest install on", "-")); //$NON-NLS-1$ //TODO: i18n
            metrics.add(new MarketplaceMetric("Usage; last 30 days", "0 systems")); //TODO: i18n
            metrics.add(new MarketplaceMetric("All-time installations",
                    "0 systems")); //TODO: i18n
        }
        // Only setInput is posted via asyncExec, so this may be called off the UI thread. The list
        // is final so the Runnable can capture it. With a null or disposed display the update is
        // dropped.
        Display d = metricsViewer.getTable().getDisplay();
        if (d != null && !d.isDisposed()) {
            d.asyncExec(new Runnable() {
                public void run() {
                    metricsViewer.setInput(metrics);
                }

            });
        }
    }

    /**
     * Chooses singular or plural: 1 gives "1 system", 0 gives "0 systems" and 3 gives "3 systems";
     * any count other than 1 takes the plural.
     */
    private String format(int count) {
        return count == 1 ? "1 system" : count + " systems"; //$NON-NLS-2$ //TODO: i18n
    }
}
