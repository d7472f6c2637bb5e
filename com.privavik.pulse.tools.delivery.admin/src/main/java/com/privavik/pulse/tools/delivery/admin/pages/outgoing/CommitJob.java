/*
 * Commits one versioned model object with a user comment as a background job and reports the
 * outcome. The object's title decorator supplies a label that names the progress task and the log
 * entry. The commit itself is handed to the delivery data service, which reports through a child
 * of a new dashboard progress monitor. A failed status is logged and shown in an error dialog on
 * the UI thread; then the object's recorded local changes are cleared and the job returns an OK
 * status.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;

public class CommitJob extends AbstractCommitActionJob {

    private final String comment;

    public CommitJob(VersionedModelObject modelObject, String comment, IAdminDashboard dashboard) {
        super(modelObject, dashboard, "commit");
        this.comment = comment;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        TitledVisualizationDecorator titledDecorator = modelObject
                .getDecorator(TitledVisualizationDecorator.class, dashboard);
        String label = titledDecorator.getTitle();
        ITransProgressMonitor transProgressMonitor = dashboard.getProgressProvider().newProgressMonitor();
        // All 100 work units go to the commit's child monitor, so the task reads as complete once
        // commit returns. The task name is the configured pattern with the label filled into its
        // first placeholder.
        SubMonitor progressMonitor = SubMonitor.convert(
                transProgressMonitor,
                MessageFormat.format(dashboard.getConfiguration().get(
                        OutgoingChangesKeys.COMMIT_PROGRESS_TASK_NAME), label),
                100);
        try {
            IStatus status = DeliveryDataService.getInstance().commit(modelObject, comment,
                    progressMonitor.newChild(100));
            if (!status.isOK()) {
                InstallLog.io().log(Level.SEVERE, "Could not commit " + label + ". " + status.getMessage(),
                        status.getException());
                // Queued with asyncExec because SWT dialogs must be opened on the display's UI
                // thread. The job goes on without waiting for the dialog to be shown or closed.
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        String localChangesTitle = dashboard.getConfiguration().get(
                                OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
                        String message = MessageFormat.format(dashboard.getConfiguration().get(
                                OutgoingChangesKeys.COMMIT_FAILURE_MESSAGE), localChangesTitle);
                        TransMessageDialog.openError(new TransDialogBrandingProvider(
                                dashboard.getBranding(), dashboard), Display.getDefault()
                                .getActiveShell(), localChangesTitle, message);
                    }
                });
            }
        } finally {
            // Sits in finally so the dashboard monitor is ended even when commit throws.
            transProgressMonitor.done();
        }
        // Reached whenever commit returns, whether its status was OK or not, so the local changes
        // are cleared in both cases.
        VersionedChangeDecorator changeDecorator = modelObject
                .getDecorator(VersionedChangeDecorator.class, null);
        changeDecorator.clearChanges();
        return Status.OK_STATUS;
    }

}
