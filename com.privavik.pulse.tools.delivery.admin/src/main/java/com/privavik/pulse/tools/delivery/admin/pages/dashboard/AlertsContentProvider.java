/*
 * Feeds a JFace viewer with alerts that a background Eclipse job fetches from the delivery web
 * service, and refreshes the viewer whenever inbound model changes arrive. The constructor
 * registers an inbound-model listener and schedules the first fetch. Each completed fetch stores
 * the sorted set, reports EMPTY, HAS_CONTENTS or ERROR to the retrieval listener, and queues a
 * refresh on the UI thread. dispose unregisters the listener and nulls it, which also tells
 * pending jobs to stop fetching and retrying.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsResponse;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.IAlertsRetrievalListener.AlertsRetrievalState;

import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AlertsContentProvider implements IStructuredContentProvider {

	private final long maxAlertAge;

	/**
	 * Ignores what changed and only queues a full viewer refresh on the display thread; until
	 * inputChanged has supplied a viewer, changes are dropped.
	 */
	public class AlertsInboundModelObjectsListener implements IInboundModelObjectsListener {
		public void receivedInboundModelChanges(Set<ModelObject> added,
				Set<ModelObject> removed) {
			if (viewer != null) {
				// just refresh the view
				viewer.getControl().getDisplay().asyncExec(new RefreshViewerRunnable());
			}
		}
	}

	public class GetAlertsJob extends Job {

		public GetAlertsJob() {
			super("Getting alerts");
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// A null listener means dispose has run, so a job that starts afterwards ends without
			// calling the service.
			if (inboundListener == null) {
				return Status.CANCEL_STATUS;
			}
			GetAlertsRequest alertsRequest = new GetAlertsRequest();
			alertsRequest.setMaxAlertAge(maxAlertAge);
			alertsRequest.setSeverityMask(severityMask);
			try {
				GetAlertsResponse alertsByDate = DeliveryWebServiceClient
						.getInstance().invoke(alertsRequest);
				// On success nothing is rescheduled; further fetches come only from
				// scheduleAlertsRefresh or the error path below.
				setAlerts(alertsByDate.getAlerts());
			} catch (DeliveryException e) {
				DeliveryLog.io().log(Level.WARNING, "Could not access alerts",
						e);
				// Failures only log and set ERROR; the job still returns OK_STATUS, and the same
				// job instance is rescheduled unless the provider has been disposed.
				listener.setState(AlertsRetrievalState.ERROR);
				// retry in five minutes
				if (inboundListener != null) {
					schedule(300000L);
				}
			}
			return Status.OK_STATUS;
		}
	}

	public class RefreshViewerRunnable implements Runnable {

		@Override
		public void run() {
			// Checks disposal because the runnable executes later on the UI thread and the table
			// may have closed in between.
			if (viewer != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();
			}
		}

	}

	private final IAlertsRetrievalListener listener;
	/**
	 * Volatile because GetAlertsJob reads it on a worker thread while dispose clears it on the
	 * caller's thread.
	 */
	private volatile IInboundModelObjectsListener inboundListener;
	private Viewer viewer;
	private SortedSet<Alert> alerts;
	private int severityMask;

	public AlertsContentProvider(long maxAlertAge, int initialSeverityMask,
			IAlertsRetrievalListener listener) {
		super();
		this.maxAlertAge = maxAlertAge;
		this.listener = listener;
		severityMask = initialSeverityMask;

		inboundListener = new AlertsInboundModelObjectsListener();
		DeliveryDataService.getInstance().addInboundModelObjectsListener(
				inboundListener);

		// Fetching starts during construction, so the retrieval listener may receive a state
		// before any viewer is attached.
		new GetAlertsJob().schedule();
	}

	public void scheduleAlertsRefresh() {
		new GetAlertsJob().schedule();
	}

	/**
	 * Called from the job thread; a null or empty set reports EMPTY, anything else HAS_CONTENTS,
	 * and the viewer refresh is deferred to the display thread through asyncExec.
	 */
	public void setAlerts(SortedSet<Alert> alerts) {
		this.alerts = alerts;
		if (alerts != null && !alerts.isEmpty()) {
			listener.setState(AlertsRetrievalState.HAS_CONTENTS);
		} else {
			listener.setState(AlertsRetrievalState.EMPTY);
		}
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.getControl().getDisplay()
				    .asyncExec(new RefreshViewerRunnable());
        }
	}

	public void dispose() {
		if (inboundListener != null) {
			DeliveryDataService.getInstance().removeInboundModelObjectsListener(
					inboundListener);
			inboundListener = null;
		}
		alerts = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
	}

	/**
	 * Returns a new empty array when no alerts are held; otherwise the set's own order, with
	 * inputElement ignored.
	 */
	public Object[] getElements(Object inputElement) {
		if (alerts == null || alerts.isEmpty()) {
			return new Object[0];
		} else {
			return alerts.toArray();
		}
	}

}
