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

/**
 * Toolbar action that marks the checked assistance requests UNREAD on the server in a background
 * job. Like the close action it collects the checked rows as a check-state listener, and it is not
 * enabled while the close or delete action runs.
 */
public class UnreadSupportStatusAction implements ITransAction, ICheckStateListener {

	private IAdminDashboard dashboard;

	private Set<DeliverySupportBundleMetadata> support = new HashSet<DeliverySupportBundleMetadata>();

	private Composite parent;

	private volatile boolean running;

	private DeleteSupportAction deleteAction;

	private CloseSupportStatusAction closeAction;

	public UnreadSupportStatusAction(IAdminDashboard dashboard, Composite parent) {
		this.dashboard = dashboard;
		this.parent = parent;
	}

	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_UNREAD_IMAGE);
	}

	public String getText() {
		return "Mark as unread";
	}

	public void run(int x, int y) {
		if (!dashboard.validateServerConnectivity(parent.getShell(), "Mark Assistance Request Unread")) {
			return;
		}
		running = true;
		refresh();
		new UnreadSupportActionJob(new HashSet<DeliverySupportBundleMetadata>(support)).schedule();
	}

	public void setSupport(Set<DeliverySupportBundleMetadata> support) {
		this.support = support;
	}

	public void setDeleteAction(DeleteSupportAction deleteAction) {
		this.deleteAction = deleteAction;
	}

	public void setCloseAction(CloseSupportStatusAction closeAction) {
		this.closeAction = closeAction;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Enabled when no support action runs and at least one checked request is not unread.
	 */
	public boolean isEnabled() {
		if (running || deleteAction.isRunning() || closeAction.isRunning() || support == null) {
			return false;
		}
		for (DeliverySupportBundleMetadata bundle : support) {
			if (!DeliverySupportBundleStatus.UNREAD.equals(bundle.getStatus())) {
				return true;
			}
		}
		return false;
	}

	public void checkStateChanged(CheckStateChangedEvent e) {
		DeliverySupportBundleMetadata bundle = (DeliverySupportBundleMetadata) e.getElement();
		if (e.getChecked()) {
			support.add(bundle);
		} else {
			support.remove(bundle);
		}
		refresh();
	}

	private void refresh() {
		final Display display = parent.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				public void run() {
					if (!parent.isDisposed()) {
						parent.redraw();
					}
				}
			});
		}
	}

	private class UnreadSupportActionJob extends Job {

		private final Set<DeliverySupportBundleMetadata> jobSupport;

		UnreadSupportActionJob(Set<DeliverySupportBundleMetadata> jobSupport) {
			super("Mark assistance request unread job");
			this.jobSupport = jobSupport;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				Set<String> ids = new HashSet<String>();
				for (DeliverySupportBundleMetadata s : jobSupport) {
					if (!DeliverySupportBundleStatus.UNREAD.equals(s.getStatus())) {
						ids.add(s.getId());
					}
				}
				if (!ids.isEmpty()) {
					SupportChangeStatusRequest request = new SupportChangeStatusRequest();
					request.setStatus(DeliverySupportBundleStatus.UNREAD);
					request.setSupportIds(ids);
					DeliveryWebServiceClient.getInstance().invoke(request);
				}
			} catch (DeliveryException e) {
				DeliveryLog.io().log(Level.SEVERE, "Cannot mark assistance requests unread", e); //$NON-NLS-1$
			} finally {
				support.removeAll(jobSupport);
				running = false;
				refresh();
			}
			return Status.OK_STATUS;
		}
	}
}
