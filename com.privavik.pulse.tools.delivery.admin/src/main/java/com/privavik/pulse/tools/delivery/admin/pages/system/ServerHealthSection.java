/*
 * Builds the server health panel of the admin console and keeps it updated with metrics fetched
 * from the delivery web service. The constructor schedules UpdateMetricsJob right away. That job
 * starts a LoadHealthJob and schedules itself again. LoadHealthJob calls the service off the UI
 * thread, publishes a fresh metric list through the volatile metricsList field, then uses
 * asyncExec to switch the StackLayout's top control to the table or to the error message, and
 * notifies the registered listeners. RefreshAction starts a manual reload and treats "loading
 * composite on top" as its busy state.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthRequest;
import com.privavik.pulse.common.delivery.ws.health.SystemHealthResponse;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;

public class ServerHealthSection {

    /**
     * The enum constants are the table's columns, and each one carries the TextKey of its header
     * text.
     */
    private enum HealthColumns {
        HEALTH_PROPERTY(SystemKeys.HEALTH_PROPERTY_HEADER),
        HEALTH_VALUE(SystemKeys.HEALTH_VALUE_HEADER);
        private TextKey header;

        HealthColumns(TextKey header) {
            this.header = header;
        }

        public TextKey getHeader() {
            return header;
        }
    }

    private class HealthContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {

            // Reads the outer field, not inputElement, so a refresh shows the newest published
            // list; it returns null until the first successful load.
            if (metricsList == null)
                return null;

            return metricsList.toArray();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

    }

    private class HealthVisualization
            extends
            TraditionalTransTableVisualization<AbstractServerHealthMetric, HealthColumns> {

        public HealthVisualization(ITransBrandingProvider branding) {
            super("systemhealth", branding, HealthColumns.class);
        }

        @Override
        protected String getText(AbstractServerHealthMetric obj, HealthColumns col) {
            switch (col) {
            case HEALTH_PROPERTY:
                return obj.getMetricTitle();
            case HEALTH_VALUE:
                return obj.getMetricValue();
            }
            // Only reached for a column constant that the switch does not handle.
            return null;
        }

        @Override
        protected int compare(AbstractServerHealthMetric left,
                AbstractServerHealthMetric right) {
            // Rows are sorted by title with case-sensitive String.compareTo, so the insertion
            // order in LoadHealthJob does not decide the row order; a null title would throw here.
            return left.getMetricTitle().compareTo(right.getMetricTitle());
        }

        @Override
        protected ColumnLayoutData getColumnLayoutData(HealthColumns col, TransTableViewer viewer) {
            if (col == HealthColumns.HEALTH_PROPERTY) {
                // The property column takes a weighted share of the remaining width, while the
                // value column uses the tight-fit layout data.
                return new ColumnWeightData(100);
            }
            return new TransColumnFitTightData();
        }

        @Override
        protected Image getImage(AbstractServerHealthMetric obj, HealthColumns col) {
            // Icons are shown only next to the property name; the value cell has none.
            if (col == HealthColumns.HEALTH_PROPERTY)
                return obj.getImage();
            return null;
        }
        
        @Override
        protected String getColumnHeader(HealthColumns col) {
        	// Header text is looked up in the dashboard configuration by the column's TextKey
        	// rather than being fixed in code.
        	return dashboard.getConfiguration().get(col.getHeader());
        }
    }

    private final IAdminDashboard dashboard;

    private TransGroup group;
    private TransComposite stackComposite;
    private TransComposite loadingComposite;
    private TransComposite errorComposite;
    private StackLayout stackLayout;
    private TransWorkIndicator loadingIndicator;
    private TransComposite healthComposite;
    /**
     * Written by the job thread and read by UI runnables, the content provider and getMetricsList;
     * it is only ever replaced by a new list, so readers see either the old list or the new one,
     * never a partly built list.
     */
    private volatile List<AbstractServerHealthMetric> metricsList;
    private TransTableViewer healthViewer;

    private UpdateMetricsJob updateMetricsJob;
    /**
     * Copy-on-write lets the job thread iterate while the UI thread adds listeners, without a
     * ConcurrentModificationException.
     */
    private List<IMetricsListener> listeners = new CopyOnWriteArrayList<IMetricsListener>();

    public ServerHealthSection(IAdminDashboard dashboard) {
        this.dashboard = dashboard;
        updateMetricsJob = new UpdateMetricsJob("Update Metrics");
        // Runs before createControls, so the first load can finish while stackComposite is still
        // null; the table is then filled by a later periodic load.
        updateMetricsJob.schedule();
    }

    public void createControls(TransComposite container) {
        ITransBrandingProvider branding = dashboard.getBranding();
        group = new TransGroup("healthgroup", branding, container);

        GridLayout gl = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
        group.setLayout(gl);

        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Sets the group's preferred height; the fill-and-grab flags still let it grow into the
        // extra space.
        gd.heightHint = 100;
        group.setLayoutData(gd);
        group.setText(dashboard.getConfiguration().get(SystemKeys.SERVER_HEALTH_SECTION));
        group.addAction(new DeliveryHelpAction(dashboard, AdminHelpLink.system_admin_server_health));

        stackComposite = new TransComposite("healthstack",
                dashboard.getBranding(), group);
        stackLayout = new StackLayout();
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        stackComposite.setLayoutData(gd);
        stackComposite.setLayout(stackLayout);
        // Makes the stack composite take its background from the group; the other child widgets
        // below do the same.
        stackComposite.setBackgroundContributor(group);
        
        
        this.healthComposite = new TransComposite("healthcomp",
                dashboard.getBranding(), stackComposite);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        healthComposite.setLayoutData(gd);
        healthComposite.setLayout(GridLayoutUtil
                .toNoMarginLayout(new GridLayout()));

        HealthVisualization viz = new HealthVisualization(
                dashboard.getBranding());
        healthViewer = viz.createViewer(healthComposite);
        healthViewer.getTable().setBackgroundContributor(group);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        healthViewer.getTable().setLayoutData(gd);
        // The table stays empty until ShowHealthRunnable sets its input.
        healthViewer.setContentProvider(new HealthContentProvider());
        

        loadingComposite = new TransComposite("loading",
                dashboard.getBranding(), stackComposite);
        loadingComposite.setLayout(new GridLayout(1, true));
        loadingComposite.setBackgroundContributor(group);

        loadingIndicator = new TransWorkIndicator(dashboard.getBranding(),
                loadingComposite, 40, 40, 3);
        loadingIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        loadingIndicator.setWorking(true);
        loadingIndicator.setBackgroundContributor(group);

        errorComposite = new TransComposite("error", dashboard.getBranding(),
                stackComposite);
        errorComposite.setLayout(new GridLayout(1, true));
        errorComposite.setBackgroundContributor(group);

        TransLabel errorLabel = new TransLabel(dashboard.getBranding(),
                errorComposite);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
        // Keeps the label's preferred width small so a long message does not widen the layout,
        // while FILL with grab still stretches it across the available space.
        gd.widthHint = 40;
        errorLabel.setLayoutData(gd);
        errorLabel.setAlignment(SWT.CENTER);
        errorLabel.setText(dashboard.getConfiguration().get(
        		SystemKeys.HEALTH_NO_METRICS_COMPOSITE_MESSAGE)+"\n\n\n");
        errorLabel.setBackgroundContributor(group);
        
        // Loading is shown first, and RefreshAction.isEnabled reads this state as "a load is in
        // progress".
        stackLayout.topControl = loadingComposite;
    }

    public void aboutToShow() {
        // Restarts the periodic cycle, which stops by itself while the group is hidden.
        if (updateMetricsJob != null)
            updateMetricsJob.schedule();
    }

    public Control getControl() {
        return group;
    }

    public List<AbstractServerHealthMetric> getMetricsList() {
        // Returns null before the first successful load; otherwise it returns the published list
        // itself.
        return metricsList;
    }

    public void addMetricsListener(IMetricsListener listener) {
        listeners.add(listener);
    }

    private class LoadHealthJob extends Job {

        private final class ShowNoHealthRunnable implements Runnable {
            public void run() {
                // The asyncExec runnable can run after the panel has been disposed, so it checks
                // first to avoid touching disposed widgets.
                if (stackComposite.isDisposed())
                    return;
                stackLayout.topControl = errorComposite;
                stackComposite.layout(true, true);
                // Stops the indicator animation now that it is hidden behind the error message.
                loadingIndicator.setWorking(false);
                group.redraw();
            }
        }

        private final class ShowHealthRunnable implements Runnable {
            public void run() {
                if (stackComposite.isDisposed())
                    return;
                // Reads the field when the runnable executes, so it may pick up a list newer than
                // the one that triggered it.
                healthViewer.setInput(metricsList);
                stackLayout.topControl = healthComposite;
                stackComposite.layout(true, true);
                loadingIndicator.setWorking(false);
                group.redraw();
            }
        }

        public LoadHealthJob() {
            super("load-health");
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            SystemHealthResponse resp = null;
            try {
                DeliveryWebServiceClient cli = DeliveryWebServiceClient.getInstance();
                resp = cli
                        .invoke(new SystemHealthRequest());
            } catch (DeliveryException dex) {
                // The failure path shows the error composite but returns OK_STATUS, so the Jobs
                // framework reports no error; periodic reloads continue on the usual schedule.
                InstallLog.io().log(Level.WARNING,
                        "Unable to retrieve server health from the server", dex);
                // stackComposite is null until createControls has run; in that case only the log
                // entry is written.
                if (stackComposite != null && !stackComposite.isDisposed()) {
                    stackComposite.getDisplay().asyncExec(new ShowNoHealthRunnable());
                }
                return Status.OK_STATUS;
            }

            // A null response is handled the same way as a service exception.
            if (resp == null) {
                InstallLog.io().log(Level.WARNING,
                        "Unable to retrieve server health from the server");
                if (stackComposite != null && !stackComposite.isDisposed()) {
                    stackComposite.getDisplay().asyncExec(new ShowNoHealthRunnable());
                }
                return Status.OK_STATUS;
            }

            /*
             * Translate the result into metric objects.
             */
            List<AbstractServerHealthMetric> metricsList = new ArrayList<AbstractServerHealthMetric>();
            // This local list hides the field; it is filled completely before the single publish
            // below. Example: ten rows, including two signing-agent rows told apart by their
            // platform string.
            metricsList.add(new HealthSystemCpuMetric(dashboard, resp.getSystemCpuUsage()));
            metricsList.add(new HealthSystemUptimeMetric(dashboard, resp.getSystemUptime()));
            metricsList.add(new HealthSystemMemoryMetric(dashboard, resp.getUsedRam(), resp.getTotalRam()));
            metricsList.add(new HealthServerUptimeMetric(dashboard, resp.getServerUptime()));
            metricsList.add(new HealthServerCpuMetric(dashboard, resp.getServerCpuUsage()));
            metricsList.add(new HealthHeapMetric(dashboard, resp.getUsedHeap(), resp.getTotalHeap()));
            metricsList.add(new HealthServerMemoryMetric(dashboard, resp.getResidentServerMemory(), resp.getTotalServerMemory()));
            metricsList.add(new HealthDiskMetric(dashboard, resp.getDiskFree()));
            metricsList.add(new SigningAgentMetric(dashboard, "macosx", resp.getOsxSigningAgents()));
            metricsList.add(new SigningAgentMetric(dashboard, "win32", resp.getWinSigningAgents()));
            // This single volatile write publishes the finished list to the other threads.
            ServerHealthSection.this.metricsList = metricsList;

            /*
             * Replace the loading composite on the group with an actual view of the non-null SystemHealthResponse result.
             */
            if (stackComposite != null && !stackComposite.isDisposed()) {
                // Widget changes must happen on the display thread, so the switch to the table is
                // posted there.
                stackComposite.getDisplay().asyncExec(new ShowHealthRunnable());
            }
            
            // Listeners are called on the job thread, not the UI thread, and even if no controls
            // exist yet; they are not called when the load fails.
            for (IMetricsListener l : listeners) {
                l.metricsUpdated(metricsList);
            }

            return Status.OK_STATUS;
        }
    }

    public class RefreshAction implements ITransAction {

        public Image getImage() {
            return dashboard.getImages().get(
                    AdminConsoleKeys.COMMON_WS_REFRESH_16);
        }

        @Override
        public String getText() {
            return dashboard.getConfiguration().get(
                    AdminConsoleKeys.COMMON_WS_REFRESH_LABEL);
        }

        @Override
        public boolean isEnabled() {
            // Enabled after a success or a failure, when the table or the error message is on top;
            // disabled while loading.
            if (stackLayout.topControl != loadingComposite) {
                return true;
            }
            return false;
        }

        @Override
        public void run(int x, int y) {
            // Switches to the loading view on the UI thread right away, before the job starts; the
            // widget fields must already be set by createControls.
            loadingIndicator.setWorking(true);
            stackLayout.topControl = loadingComposite;
            stackComposite.layout(true, true);
            group.redraw();
            // Each refresh creates a new job instance, so a manual load can overlap a periodic
            // one; whichever finishes last sets metricsList.
            new LoadHealthJob().schedule();
        }

    }

    /*
     * Reloads the health metrics and reschedules itself every 10 seconds while
     * the group has not been created yet or is visible.
     */
    private final class UpdateMetricsJob extends Job {
		private UpdateMetricsJob(String name) {
			super(name);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
		    // With no group yet there is no visibility to check, so the job loads and reschedules
		    // unconditionally until createControls has run.
		    if (group == null) {
		        new LoadHealthJob().schedule();
		        updateMetricsJob.schedule(10 * 1000);
		    }
		    else if (group != null && !group.isDisposed()) {
		        // isVisible must be queried on the UI thread; syncExec blocks this job until the
		        // display thread has run the check. Once the group is disposed, neither branch
		        // reschedules, so the cycle ends.
		        group.getDisplay().syncExec(new Runnable() {
		            public void run() {
		                // A hidden group gets no reload and no reschedule; aboutToShow restarts
		                // the cycle.
		                if (group.isVisible()) {
		                    new LoadHealthJob().schedule();
		                    updateMetricsJob.schedule(10*1000);
		                }
		            }		            
		        });
		    }
		    return Status.OK_STATUS;
		}
	}

	

    public void populate() {
    }
}
