/*
 * Deletes the checked assistance requests on the server after the user confirms. The check
 * listener fills a set of bundles, and run() asks for confirmation and schedules a background job.
 * The job copies the set under its lock and sends one delete request with the copied ids. It then
 * removes exactly those bundles from this set and from the paired close action's set. running
 * rejects a second run and, through isEnabled, disables both actions while a delete is in flight;
 * setCloseAction must be called before isEnabled.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.support.DeleteSupportRequest;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class DeleteSupportAction implements ITransAction, ICheckStateListener {

	private IAdminDashboard dashboard;

	private Composite parent;

	/**
	 * Checked bundles; also the lock shared by the check listener and the job.
	 */
	private Set<DeliverySupportBundleMetadata> bundlesToDelete = new HashSet<DeliverySupportBundleMetadata>();

	/**
	 * Set before the confirmation dialog opens; cleared on cancel or when the job finishes.
	 */
	public boolean running = false;

	private CloseSupportStatusAction closeAction;

	public DeleteSupportAction(IAdminDashboard dashboard, Composite parent) {
		this.dashboard = dashboard;
		this.parent = parent;
	}

	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_DELETE_IMAGE);
	}

	public String getText() {
		return "Delete assistance request";
	}

	/**
	 * running is set before the modal dialog, so a second click returns early and the action
	 * redraws as busy. The wording follows the count: one bundle gives the singular question, and
	 * three give "these 3 assistance requests".
	 */
	public void run(int x, int y) {
		if (!dashboard.validateServerConnectivity(parent.getShell(),
				"Delete Assistance Request")) {
			return;
		}

		if (running) {
			return;
		}

		running = true;
		refresh();

		boolean result = false;
		if (bundlesToDelete.size() == 1) {
			result = TransMessageDialog.openConfirm(
					new TransDialogBrandingProvider(dashboard),
					parent.getShell(), "Delete Assistance Request",
					"Are you sure you want to delete this assistance request?");
		} else {
			result = TransMessageDialog
					.openConfirm(
							new TransDialogBrandingProvider(dashboard),
							parent.getShell(),
							"Delete Assistance Requests",
							MessageFormat
									.format("Are you sure you want to delete these {0} assistance requests?",
											bundlesToDelete.size()));
		}

		// On cancel the flag is reset here, because no job will run to reset it.
		if (result) {
			new DeleteSupportJob(this).schedule();
		} else {
			running = false;
			refresh();
		}

	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Queues the redraw on the UI thread, so the job thread can call it.
	 */
	public void refresh() {
		Display display = parent.getDisplay();
		if (display != null) {
			display.asyncExec(new DeleteSupportRefreshRunnable(parent, display));
		}
	}

	/**
	 * Redraws the parent later on the UI thread, and skips the redraw if the composite was
	 * disposed in the meantime.
	 */
	private static final class DeleteSupportRefreshRunnable implements Runnable {

		private final Display display;

		private Composite parent;

		private DeleteSupportRefreshRunnable(Composite parent, Display display) {
			this.parent = parent;
			this.display = display;
		}

		public void run() {
			if (display != null && !parent.isDisposed()) {
				parent.redraw();
			}
		}
	}

	private static class DeleteSupportJob extends Job {

		private DeleteSupportAction deleteAction;

		public DeleteSupportJob(DeleteSupportAction deleteAction) {
			super("Delete assistance request job");
			this.deleteAction = deleteAction;
		}

		/**
		 * Snapshots the selection under the lock, so bundles checked while the request runs are
		 * not sent. Every id in the snapshot goes into one delete request.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {

			if (deleteAction.getSupport() == null)
				return Status.OK_STATUS;

			Set<DeliverySupportBundleMetadata> jobSupport = null;
			synchronized (deleteAction.getSupport()) {
				jobSupport = new HashSet<DeliverySupportBundleMetadata>(
						deleteAction.getSupport());
			}

			try {

				if (jobSupport != null) {
					DeleteSupportRequest request = new DeleteSupportRequest();
					request.setBundlesToDelete(new HashSet<String>());

					for (DeliverySupportBundleMetadata bundle : jobSupport) {
						request.getBundlesToDelete().add(bundle.getId());
					}
					DeliveryWebServiceClient.getInstance()
							.invoke(request);
				}
			} catch (DeliveryException e) {
				// A failure is only logged; the finally block still runs the cleanup.
				DeliveryLog.io().log(Level.SEVERE,
						"Cannot delete assistance requests", e);
			} finally {

				// Only the snapshot is removed, so bundles checked during the call stay selected.
				// The close action also drops them, so a later close does not include deleted
				// requests.
				if (deleteAction.getSupport() != null) {
					synchronized (deleteAction.getSupport()) {
						if (jobSupport != null) {
							deleteAction.getSupport().removeAll(jobSupport);
						}
					}
				}

				deleteAction.setRunning(false);
				if (deleteAction.getCloseAction() != null) {
					deleteAction.getCloseAction().removeAll(jobSupport);
				}
				deleteAction.refresh();
			}

			return Status.OK_STATUS;
		}

	}

	public void setCloseAction(CloseSupportStatusAction closeAction) {
		this.closeAction = closeAction;
	}

	public CloseSupportStatusAction getCloseAction() {
		return closeAction;
	}

	/**
	 * Disabled while this action or the close action runs, or when nothing is checked; unlike
	 * closing, the bundles' status is not considered.
	 */
	public boolean isEnabled() {

		if (running) {
			return false;
		}

		if (closeAction.isRunning()) {
			return false;
		}

		if (bundlesToDelete == null || bundlesToDelete.isEmpty()) {
			return false;
		}

		return true;
	}

	public void setSupport(Set<DeliverySupportBundleMetadata> bundlesToDelete) {
		this.bundlesToDelete = bundlesToDelete;
	}

	public Set<DeliverySupportBundleMetadata> getSupport() {
		return bundlesToDelete;
	}

	/**
	 * Mirrors the viewer's check boxes in the set under its lock, then queues a redraw.
	 */
	public void checkStateChanged(CheckStateChangedEvent e) {
		DeliverySupportBundleMetadata support = (DeliverySupportBundleMetadata) e
				.getElement();
		synchronized (bundlesToDelete) {
			if (e.getChecked()) {
				bundlesToDelete.add(support);
			} else {
				bundlesToDelete.remove(support);
			}
		}
		refresh();
	}
}
