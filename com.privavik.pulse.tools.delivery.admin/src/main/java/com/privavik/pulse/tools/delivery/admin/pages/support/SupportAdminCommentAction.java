/*
 * Lets an admin attach a free-text note to the currently selected support bundle. A run checks
 * server connectivity, refuses to start while a note is already in progress, opens a multi-line
 * input dialog and, on OK, hands the text to a background job that sends the comment request. The
 * running flag is shared state: it disables this action, it is read through isRunning elsewhere,
 * and it is cleared either on cancel or in the job's finally block. Every change of that state
 * goes through refresh, which queues a redraw of the parent on its display thread.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.support.SupportBundleAdminCommentRequest;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SupportAdminCommentAction implements ITransAction {

	private IAdminDashboard dashboard;
	private DeliverySupportBundleMetadata support;
	private Composite parent;
	/**
	 * True from the start of run until the dialog is cancelled or the send job finishes.
	 */
	private boolean running = false;
	private DeleteSupportAction deleteAction;
	private CloseSupportStatusAction closeAction;
	
	public SupportAdminCommentAction(IAdminDashboard dashboard, Composite parent) {
		this.dashboard = dashboard;
		this.parent = parent;
	}
	
	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_ADMIN_COMMENT_IMAGE);
	}

	public String getText() {
		return "Add note";
	}

	public void run(int arg0, int arg1) {
		// The connectivity check comes before the running guard, so a failed check returns without
		// setting running.
		if (!this.dashboard.validateServerConnectivity(
				this.parent.getShell(), "Add Assistance Request Note")) {
			return;
		}
		
		if(this.running == true)
			return;
		
		// Set before the dialog opens, so isEnabled is false and other actions see this one as
		// busy while the dialog is up.
		this.running = true;
		refresh();
		
		// With a null validator any text is accepted, including an empty string.
		IInputValidator validator = null;
		MultiLineTransInputDialog inputDialog = new MultiLineTransInputDialog(
				new TransDialogBrandingProvider(this.dashboard), this.parent.getShell(),
		        "Assitance Request Note", "Add a note to this request", "", validator);
		// open returns the code of the button that closed the dialog; only Dialog.OK leads to a
		// send.
		int returnCode = inputDialog.open();
		
		if(returnCode == Dialog.OK){
			// The job takes the bundle at construction, so it is fixed when the dialog closes;
			// running stays true until the job's finally.
			new SupportAdminCommentJob(this, inputDialog.getValue()).schedule();
		}else{
			// Cancel or close clears the flag here, because no job will run to clear it.
			this.running = false;
			refresh();
		}

	}
	
	@Override
	public boolean isEnabled() {
		if(this.running == true)
			return false;
		
		if(this.deleteAction != null){
			if(this.deleteAction.isRunning() == true){
				return false;
			}
		}
		
		if(this.closeAction != null){
			if(this.closeAction.isRunning() == true){
				return false;
			}
		}
		
		if(this.support != null){
			return true;
		}
			
		return false;
	}
	
	public void setSupport(DeliverySupportBundleMetadata support) {
		this.support = support;
	}
	
	public DeliverySupportBundleMetadata getSupport() {
		return this.support;
	}
	
	public void setDeleteAction(DeleteSupportAction deleteAction) {
		this.deleteAction = deleteAction;
	}
	
	public void setCloseAction(CloseSupportStatusAction closeAction) {
		this.closeAction = closeAction;
	}
	
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	/**
	 * Can be called from the job thread, because the redraw itself is queued with asyncExec; if
	 * the display is missing or disposed, nothing is queued.
	 */
	public void refresh() {
		Display parentDisplay = this.parent.getDisplay();
		if ((parentDisplay == null) || parentDisplay.isDisposed()) {
			return;
		}
		parentDisplay.asyncExec(new SupportAdminCommentRunnable(parentDisplay, parent));
	}

	
	/**
	 * Sends the note in the background and always hands the running state back to the action.
	 */
	private static class SupportAdminCommentJob extends Job {

		private SupportAdminCommentAction adminCommentAction;
		private String comment;
		private DeliverySupportBundleMetadata support;
		
		public SupportAdminCommentJob(SupportAdminCommentAction adminCommentAction, String comment) {
			super("Admin comment action job");
			this.adminCommentAction = adminCommentAction;
			this.comment = comment;
			this.support = adminCommentAction.getSupport();
		}
		
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// The bundle is read when the dialog closed, not when the job runs, so the note
				// goes to the bundle it was written for. If nothing was selected, no request is
				// sent but the finally still clears running.
				DeliverySupportBundleMetadata support = this.support;
				if(support == null){
					return Status.OK_STATUS;
				}
				
				SupportBundleAdminCommentRequest request = new SupportBundleAdminCommentRequest();
				request.setId(support.getId());
				request.setComment(this.comment);
				
				// A send failure is logged rather than rethrown, so the finally block below still
				// runs and the job returns OK_STATUS.
				try {
					DeliveryWebServiceClient.getInstance().invoke(request);
				} catch (Exception e) {
					DeliveryLog.io().log(Level.SEVERE, "Can not send support admin comment", e); //$NON-NLS-1$
				}
				
			} finally {
				this.adminCommentAction.setRunning(false);
				this.adminCommentAction.refresh();
			}
			
			return Status.OK_STATUS;
		}
		
	}
	
	private static final class SupportAdminCommentRunnable implements Runnable {

		private Display display;
		private Composite parent;

		public SupportAdminCommentRunnable(Display display, Composite parent) {
			this.display = display;
			this.parent = parent;
		}


		public void run() {
			// The display is checked again here because the runnable runs later, after the widget
			// may have been disposed.
			if (display == null) {
				return;
			}
			if (display.isDisposed()) {
				return;
			}
			parent.redraw();
		}
	}
	
	/**
	 * Input dialog whose text field wraps and scrolls and fills the dialog area, with a height
	 * hint of 75.
	 */
	private static class MultiLineTransInputDialog extends TransInputDialog {

		public MultiLineTransInputDialog(ITransDialogBrandingProvider brandingProvider,
				Shell parentShell, String dialogTitle, String dialogMessage, String initialValue,
				IInputValidator validator) {
			super(brandingProvider, parentShell, dialogTitle, dialogMessage, initialValue, validator);
		}
		
		protected int getInputTextStyle() {
			 return TransText.getStyleConstantsForAutoWrapWithScrolling();
		}
		
		@Override
		protected GridData getTextLayoutData() {
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.heightHint = 75;
			return data;
		}
	}

}
