/*
 * Lets the admin dashboard mark the checked assistance requests as closed on the server. The
 * tree's check listener adds and removes bundles in a shared set. run() sets running and schedules
 * a background job, which sends one status-change request with the ids of the bundles that are not
 * already CLOSED. The set is the lock for both the listener and the job. When the job ends it
 * clears this set and the paired delete action's set, resets running and queues a redraw;
 * setSupportAction must be called before isEnabled, which asks the delete action whether it is
 * running.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.support.SupportChangeStatusRequest;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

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

public class CloseSupportStatusAction implements ITransAction,
		ICheckStateListener {

	private IAdminDashboard dashboard;

	/**
	 * Bundles currently checked in the tree; the same object is the monitor for the listener's
	 * changes and the job's read.
	 */
	private Set<DeliverySupportBundleMetadata> support = new HashSet<DeliverySupportBundleMetadata>();

	private Composite parent;

	/**
	 * True from run() until the job's finally block; while true, isEnabled reports false.
	 */
	private boolean running;

	/**
	 * Paired delete action: each reports disabled while the other runs, and this job also empties
	 * its selection.
	 */
	private DeleteSupportAction deleteSupport;

	public CloseSupportStatusAction(IAdminDashboard dashboard, Composite parent) {
		this.dashboard = dashboard;
		this.parent = parent;
	}

	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_CLOSE_IMAGE);
	}

	public String getText() {
		return "Close assistance request";
	}

	/**
	 * Returns at the connectivity check before any state changes. Setting running, queuing the
	 * redraw and scheduling the job all happen under the set's lock, so a check event cannot
	 * change the set between these steps; the redraw then shows the action as busy.
	 */
	public void run(int x, int y) {
		if (!dashboard.validateServerConnectivity(parent.getShell(),
				"Close Assistance Request")) {
			return;
		}

		synchronized (support) {
			running = true;
			refresh();
			new CloseSupportActionJob(this).schedule();
		}
	}

	public void setSupport(Set<DeliverySupportBundleMetadata> support) {
		this.support = support;
	}

	public Set<DeliverySupportBundleMetadata> getSupport() {
		return support;
	}

	/**
	 * Enabled only when this action and the delete action are idle and at least one selected
	 * bundle is not CLOSED. For example, three checked with one closed gives sizes 3 and 1, so it
	 * is enabled; two checked that are both closed gives 2 and 2, and an empty set gives 0 and 0,
	 * so both are disabled.
	 */
	public boolean isEnabled() {

		if (running) {
			return false;
		}

		if (deleteSupport.isRunning()) {
			return false;
		}

		if (support == null) {
			return false;
		}

		Set<DeliverySupportBundleMetadata> closedSet = new HashSet<DeliverySupportBundleMetadata>();
		for (DeliverySupportBundleMetadata bundle : support) {
			if (DeliverySupportBundleStatus.CLOSED
					.equals(bundle.getStatus())) {
				closedSet.add(bundle);
			}
		}

		if (support.size() != closedSet.size())
			return true;

		return false;
	}

	/**
	 * Posts the redraw to the UI thread with asyncExec, so the job thread can call it too.
	 */
	public void refresh() {
		Display display = parent.getDisplay();
		if (display != null) {
			display.asyncExec(new CloseSupportRefreshRunnable(parent));
		}
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Keeps the set in step with the viewer's check boxes; because it is a set, repeated check or
	 * uncheck events leave it unchanged.
	 */
	public void checkStateChanged(CheckStateChangedEvent e) {
		DeliverySupportBundleMetadata support = (DeliverySupportBundleMetadata) e
				.getElement();
		synchronized (this.support) {
			if (e.getChecked()) {
				this.support.add(support);
			} else {
				this.support.remove(support);
			}
		}
		refresh();
	}

	/**
	 * Runs later on the UI thread and redraws only if neither the composite nor its display has
	 * been disposed by then.
	 */
	private static final class CloseSupportRefreshRunnable implements Runnable {

		private Composite parent;

		public CloseSupportRefreshRunnable(Composite parent) {
			this.parent = parent;
		}

		public void run() {

			if (parent.isDisposed())
				return;
			Display display = parent.getDisplay();
			if (display == null || display.isDisposed())
				return;

			parent.redraw();
		}

	}

	/**
	 * Called by the delete job to drop bundles it deleted from this selection; a null argument is
	 * ignored.
	 */
	public void removeAll(Set<DeliverySupportBundleMetadata> deletedSupport) {
		if (deletedSupport != null) {
			support.removeAll(deletedSupport);
		}
	}

	private static class CloseSupportActionJob extends Job {

		private CloseSupportStatusAction closeAction;

		public CloseSupportActionJob(CloseSupportStatusAction closeAction) {
			super("Close assistance request job");
			this.closeAction = closeAction;
		}

		/**
		 * Reads the live set, not a copy, under its lock and skips bundles already CLOSED; if no
		 * id remains, no request is sent.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {

			try {

				Set<DeliverySupportBundleMetadata> jobSupport = closeAction
						.getSupport();
				if (jobSupport == null) {
					return Status.OK_STATUS;
				}

				try {
					SupportChangeStatusRequest request = new SupportChangeStatusRequest();
					request.setStatus(DeliverySupportBundleStatus.CLOSED);
					Set<String> ids = new HashSet<String>();

					synchronized (jobSupport) {
						for (DeliverySupportBundleMetadata s : jobSupport) {
							
							//if already closed, ignore
							if(DeliverySupportBundleStatus.CLOSED.equals(s.getStatus())) {
								continue;
							}
							
							ids.add(s.getId());
						}
					}
					request.setSupportIds(ids);

					if (!ids.isEmpty()) {
						DeliveryWebServiceClient.getInstance()
								.invoke(request);
					}
				} catch (DeliveryException e) {
					// A failed call is only logged; the finally block still clears both
					// selections, so the user has to check the bundles again.
					DeliveryLog.io().log(Level.SEVERE,
							"Cannot close assistance requests", e);
				}

			} finally {

				// Both selections are emptied whatever the outcome, and running is reset only
				// afterwards, so isEnabled does not report true for the old selection.
				if (closeAction.getSupport() != null) {
					closeAction.getSupport().clear();
				}

				DeleteSupportAction supportAction = closeAction
						.getSupportAction();
				if (supportAction.getSupport() != null) {
					supportAction.getSupport().clear();
				}

				closeAction.setRunning(false);
				closeAction.refresh();
			}
			return Status.OK_STATUS;
		}

	}

	public DeleteSupportAction getSupportAction() {
		return deleteSupport;
	}

	public void setSupportAction(DeleteSupportAction supportAction) {
		this.deleteSupport = supportAction;
	}
}
