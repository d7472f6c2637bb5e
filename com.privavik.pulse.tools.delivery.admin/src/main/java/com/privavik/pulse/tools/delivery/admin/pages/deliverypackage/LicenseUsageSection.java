/*
 * Shows a two-column table of install and usage metrics, either for the selected software pack or,
 * when a pack family is selected, for a fixed family-wide licence group. Each selection change
 * rebuilds the rows from the metrics held by the global AdminConsoleRoot model and hands them to
 * the table on the UI thread through asyncExec. The section also listens to DeliveryDataService
 * for inbound model changes. When a licence with a group parameter arrives, it recomputes the
 * selected pack's rows. The listener is removed when the group widget is disposed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntity;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValue;
import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackSection;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class LicenseUsageSection extends SoftwarePackSection implements IInboundModelObjectsListener {

    /**
     * Parameter name that marks a License as belonging to a licence group.
     */
    private static final String LICENSE_GROUP = "license.group";

    private TransGroup group;

    protected IAdminDashboard dashboard;
    private TransTableViewer licenseViewer;
    /**
     * Last pack passed to setSoftwarePack; inbound licence changes refresh this pack. Selecting a
     * family leaves it unchanged.
     */
    private SoftwarePack cSoftwarePack;

    public LicenseUsageSection(Composite parent, IAdminDashboard dashboard, IConfigurationContext configuration) {
        this.dashboard = dashboard;
        group = new TransGroup("packusagegroup", dashboard.getBranding(), parent); //$NON-NLS-1$
        group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
        group.setLayoutData(GridLayoutUtil.toGroupData(new GridData(SWT.FILL, SWT.FILL, true, true)));
        group.setText("Usage Metrics");

        licenseViewer = new LicenseVisualization(dashboard.getBranding()).createViewer(group);
        licenseViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        licenseViewer.setContentProvider(new ArrayContentProvider());

        // Registered for the life of the group widget. The dispose listener below removes it, so
        // the service stops calling back into a disposed section.
        DeliveryDataService.getInstance().addInboundModelObjectsListener(this);
        group.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                DeliveryDataService.getInstance().removeInboundModelObjectsListener(LicenseUsageSection.this);
            }
        });
    }

    @Override
    protected void setSoftwarePack(SoftwarePack pack) {
        this.cSoftwarePack = pack;
        updateLicenseUsage(cSoftwarePack);
    }

    @Override
    protected void setSoftwarePackFamily(SoftwarePackFamily pack) {
        // Null selects the family-wide metric keyed by getFamilyPackMetricId.
        updateLicenseUsage(null);
    }

    /**
     * Always builds the same six rows in the same order. It falls back to 0 for counts and "-" for
     * dates when the metric entity or a particular value is absent, so the table is never empty.
     */
    private void updateLicenseUsage(SoftwarePack pack) {
        List<SoftwarePackMetric> metrics = new ArrayList<SoftwarePackMetric>();
        // Medium-length date in the default locale.
        DateFormat f = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

        GlobalMetricsEntity metric = null;
        if(pack == null) {
            metric = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.LICENSE_GROUP, getFamilyPackMetricId());
        } else {
            metric = AdminConsoleRoot.getRoot().getMetrics(GlobalMetricsEntityType.PACK, pack.getId());
        }

        GlobalMetricsEntityValue value = null;
        if(metric != null) {
            value = metric.getValue(GlobalMetricsEntityValueType.INSTALL_ALLTIME);
        }
        // The {0,number} pattern applies locale grouping, e.g. a count of 1234 shows as "1,234
        // installations" in an English locale.
        metrics.add(new SoftwarePackMetric("All-time installations", MessageFormat.format("{0,number} installations", new Object[] { value != null ? value.getCount() : 0 })));
        // First and last are read as epoch milliseconds. A zero or negative value means nothing
        // was recorded and shows "-".
        metrics.add(new SoftwarePackMetric("First installation on", value != null && value.getFirst() > 0 ? f.format(new Date(value.getFirst())) : "-" ));
        metrics.add(new SoftwarePackMetric("Latest installation on", value != null && value.getLast() > 0 ? f.format(new Date(value.getLast())) : "-" ));

        
        value = null;
        if(metric != null) {
            value = metric.getValue(GlobalMetricsEntityValueType.USAGE);
        }
        metrics.add(new SoftwarePackMetric("Usage; last 30 days", MessageFormat.format("{0,number} users", new Object[] { value != null ? value.getCount() : 0 })));
        
        value = null;
        if(metric != null) {
            value = metric.getValue(GlobalMetricsEntityValueType.INSTALL);
        }
        metrics.add(new SoftwarePackMetric("Installs; last 30 days", MessageFormat.format("{0,number} installs", new Object[] { value != null ? value.getCount() : 0 })));
        
        value = null;
        if(metric != null) {
            value = metric.getValue(GlobalMetricsEntityValueType.UPGRADE);
        }
        metrics.add(new SoftwarePackMetric("Upgrades; last 30 days", MessageFormat.format("{0,number} upgrades", new Object[] { value != null ? value.getCount() : 0 })));
        
        // asyncExec runs setInput on the UI thread whichever thread this method runs on, and
        // returns without waiting.
        Display display = licenseViewer.getTable().getDisplay();
        if(display != null && !display.isDisposed()) {
            display.asyncExec(new UpdateMetrics(metrics));
        }
    }

    /**
     * Id of the licence-group metric shown when no single pack is selected.
     */
    public String getFamilyPackMetricId() {
        return "MyEclipse";
    }

    @Override
    public Control getControl() {
        return group;
    }

    /**
     * One table row: a label and its already formatted value.
     */
    private class SoftwarePackMetric {
        public final String name;
        public final String value;

        public SoftwarePackMetric(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Columns appear in declaration order. Each header is a TextKey resolved through the dashboard
     * configuration in getColumnHeader.
     */
    private enum LicenseColumns {
        NAME(SoftwarePackDetailsKeys.SOFTWARE_PACK_LICENSE_METRICS_METRIC_HEADER),
        DETAILS(SoftwarePackDetailsKeys.SOFTWARE_PACK_LICENSE_METRICS_DETAILS_HEADER);

        private TextKey header;

        private LicenseColumns(TextKey header) {
            this.header = header;
        }

        public TextKey getHeader() {
            return header;
        }
    }

    private class LicenseVisualization extends TraditionalTransTableVisualization<SoftwarePackMetric, LicenseColumns> {
        public LicenseVisualization(ITransBrandingProvider branding) {
            super("licenses", branding, LicenseColumns.class); //$NON-NLS-1$
        }

        @Override
        protected String getText(SoftwarePackMetric object, LicenseColumns column) {
            // The default branch is required so every path returns a value; it is never reached
            // with the two constants.
            switch (column) {
            case NAME:
                return object.name;
            case DETAILS:
                return object.value;
            default:
                return null;
            }
        }

        @Override
        protected int compare(SoftwarePackMetric metric1, SoftwarePackMetric metric2) {
            // Orders rows by label text, giving All-time installations, First installation on,
            // Installs; last 30 days, Latest installation on, Upgrades; last 30 days, Usage; last
            // 30 days.
            return metric1.name.compareTo(metric2.name);
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(LicenseColumns column, TransTableViewer viewer) {
            switch (column) {
            default:
                // Equal weights, so the two columns share the width evenly.
                return new ColumnWeightData(100);
            }
        }

        @Override
        protected String getColumnHeader(LicenseColumns column) {
            return dashboard.getConfiguration().get(column.getHeader());
        }

    }

    private final class UpdateMetrics implements Runnable {
        private final List<SoftwarePackMetric> metrics;

        private UpdateMetrics(List<com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.LicenseUsageSection.SoftwarePackMetric> metrics) {
            this.metrics = metrics;
        }

        @Override
        public void run() {
            // The table may have been disposed between queueing and running, and SWT rejects calls
            // on disposed widgets.
            if(licenseViewer.getControl().isDisposed()) {
                return;
            }

            licenseViewer.setInput(metrics);
        }
    }

    @Override
    public void receivedInboundModelChanges(Set<ModelObject> newObjects, Set<ModelObject> updatedObjects) {
        // Merges the updated objects into the caller's newObjects set, which this call therefore
        // modifies, so that one loop covers both sets.
        newObjects.addAll(updatedObjects);

        for (ModelObject modelObject : newObjects) {
            if(modelObject instanceof License) {
                // license change, only react if of type LICENSE_GROUP
                if(((License) modelObject).getParameter(LICENSE_GROUP) != null) {
                    if(cSoftwarePack == null) {
                        // With no pack selected the whole batch is ignored, including while the
                        // family view is shown.
                        return;
                    }
                        if(cSoftwarePack != null) {
                            updateLicenseUsage(cSoftwarePack);
                        } else {
                            DeliveryLog.admin().log(Level.SEVERE, "Software pack must not be null when refreshing licnese count");
                        }
                    // One refresh per batch is enough, however many grouped licences the batch
                    // holds.
                    break;
                }
            }
        }

    }

}
