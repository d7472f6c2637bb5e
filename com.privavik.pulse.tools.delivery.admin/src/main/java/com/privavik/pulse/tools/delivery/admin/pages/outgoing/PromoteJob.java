/*
 * Runs the promotion of one versioned model object as a background job and reports progress
 * through the dashboard's progress provider. run builds a task name from the object's title and
 * passes the whole 100-unit monitor to DeliveryDataService.promote. If the returned status is not
 * OK, it logs the failure and shows an error dialog. The finally block always finishes the
 * monitor. Afterwards run clears the change sets cached by the object's VersionedChangeDecorator,
 * so the next getChanges call recomputes them.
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

public class PromoteJob extends AbstractCommitActionJob {

	private final String comment;
	private boolean doBuild;

	public PromoteJob(VersionedModelObject modelObject, String comment,
			IAdminDashboard dashboard, boolean buildNow) {
		super(modelObject, dashboard, "promote");
		this.comment = comment;
		this.doBuild = buildNow;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String myText = modelObject
				.getDecorator(TitledVisualizationDecorator.class, dashboard)
				.getTitle();
		ITransProgressMonitor progressMonitor = dashboard
				.getProgressProvider().newProgressMonitor();
		SubMonitor sm = SubMonitor
				.convert(
						progressMonitor,
						MessageFormat
								.format(
										dashboard
												.getConfiguration()
												.get(
														OutgoingChangesKeys.COMMIT_PROGRESS_TASK_NAME),
										new Object[] { myText }), 100);
		try {			
			IStatus status = DeliveryDataService.getInstance().promote(modelObject, comment, doBuild,
					sm.newChild(100));
			
			if (!status.isOK()) {
				InstallLog.io()
				.log(Level.SEVERE, "Could not promote " + myText + ". " + status.getMessage(), status.getException());
				// The dialog is posted to the display thread with asyncExec because a job's run
				// executes off the UI thread. Its message formats the LOCAL_CHANGES_COMMIT title
				// into the COMMIT_FAILURE_MESSAGE pattern.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						String myTitle = dashboard.getConfiguration().get(OutgoingChangesKeys.LOCAL_CHANGES_COMMIT);
						String myMsg = MessageFormat.format(dashboard.getConfiguration().get(OutgoingChangesKeys.COMMIT_FAILURE_MESSAGE),
								myTitle);
						TransMessageDialog.openError(
								new TransDialogBrandingProvider(dashboard
										.getBranding(), dashboard),
								Display.getDefault().getActiveShell(), myTitle,
								myMsg);
					}
				});				
			}
			
		} finally {
			progressMonitor.done();
		}
		// This line runs whether or not promote reported success, but it is skipped if promote
		// throws. The job itself returns OK, so a failure shows only through the log and the
		// dialog.
		modelObject.getDecorator(VersionedChangeDecorator.class, null).clearChanges();
		return Status.OK_STATUS;
	}	

}
