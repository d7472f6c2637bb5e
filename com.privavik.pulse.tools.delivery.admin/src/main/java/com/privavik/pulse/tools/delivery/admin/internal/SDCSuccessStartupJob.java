/*
 * Job scheduled one minute after login that sends usage statistics, shows an administrator dialog,
 * or both, depending on server state and role. If the server already reports SDC success, it sends
 * statistics and adds the notification node. Otherwise, administrators get the dialog on the UI
 * thread unless a configuration preference suppresses it, and other users send statistics. The
 * notification node is created only for administrators, and the suppressed path returns before
 * creating it.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.SuccessErrorNotificationNode;
import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemKeys;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Display;

/**
 * A job that executes after the dashboard is displayed and shows the 
 * SDC success dialog to users that are administrators
 */
public class SDCSuccessStartupJob extends Job implements IConsoleAuthenticationListener {

    private IDashContainer container;
    
    private IAdminDashboard dashboard;

    public SDCSuccessStartupJob(IDashContainer container, IAdminDashboard dashboard) {
        super("SDC Success Startup Job");
        this.container = container;
        this.dashboard = dashboard;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        // On this path statistics are sent for administrators too, and no dialog is shown.
        if (AdminConsoleRoot.getRoot().getServerRuntime().hasSdcSuccess()) {
            sendStatistics();
            showSuccessErrorNotification();
            return Status.OK_STATUS;
        }
        boolean isAdmin = AdminConsoleRoot.getRoot().isSystemAdmin();
        
        final Display display = Display.getDefault();
        if (isAdmin) {
            // The preference is read from configuration scope and defaults to false. When it is
            // true, the method returns before the notification node is created as well.
            IEclipsePreferences node = new ConfigurationScope().getNode("com.privavik.pulse.tools.delivery.admin");
            boolean stopShowing = node.getBoolean("sdc.success.no.show",
                    false);
            if (stopShowing) {
                return Status.OK_STATUS;
            }
            // The dialog must open on the UI thread, so it is posted with asyncExec. The disposed
            // check is repeated inside, because the display may be disposed before the runnable
            // runs.
            if (display != null && !display.isDisposed()) {
            	display.asyncExec(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!display.isDisposed())
                            SDCSuccessServices.showSDCSuccess(container.getShell(), dashboard);
                    }
                });
            }
        } else {
            sendStatistics();
        }
        showSuccessErrorNotification();
        return Status.OK_STATUS;
    }
    
    private void showSuccessErrorNotification() {
        if (AdminConsoleRoot.getRoot().isSystemAdmin()) {
        	new SuccessErrorNotificationNode(dashboard);
        }
    }

    /**
     * Failures while downloading or sending are logged and swallowed, so run still returns OK.
     */
    private void sendStatistics() {
        try {
            SDCSuccessServices.sendStatistics(SDCSuccessServices.downloadStats(new NullProgressMonitor()), dashboard.getConfiguration().get(SystemKeys.SDC_SUCCESS_STATS_URL));
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, "Can not send statistics to vendor.example", e);
        }
    }

    /**
     * 1000 * 60 = 60,000 ms. run then executes on a job worker thread, not the UI thread.
     */
    @Override
    public void clientAuthenticated() {
        // run one minute after a successful log in
        schedule(1000 * 60);
    }

}
