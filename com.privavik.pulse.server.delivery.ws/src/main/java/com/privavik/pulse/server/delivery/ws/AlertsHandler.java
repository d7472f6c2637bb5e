package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsRequest;
import com.privavik.pulse.common.delivery.ws.alerts.GetAlertsResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.server.delivery.common.EventsService;
import com.privavik.pulse.server.delivery.model.EntityManagerServices;
import com.privavik.pulse.server.delivery.model.PersistentAlert;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers alerts/retrieve with the alerts that EventsService stored (PER_ALERT) and that were
 * running or reported within the request's maximum age, of a severity in the request's mask.
 * Without the database, the alerts of the service's active events go instead.
 */
class AlertsHandler implements IWebServiceHandler<GetAlertsRequest> {

	public IDeliveryWebServiceResponse handle(GetAlertsRequest request, Map<String, byte[]> streams) throws Exception {
		SortedSet<Alert> alerts = new TreeSet<Alert>();
		if (EventsService.getInstance().isDisableDatabaseAccess()) {
			for (DeliveryEvent event : EventsService.getInstance().getActiveEvents())
				if (event instanceof AlertEvent)
					add(alerts, ((AlertEvent) event).getAlert(), request);
		} else {
			EntityManager em = EntityManagerServices.getInstance().createEntityManager();
			try {
				long since = System.currentTimeMillis() - request.getMaxAlertAge();
				Query q = em.createNativeQuery("SELECT * FROM PER_ALERT WHERE STOPPED_AT = -1 OR STOPPED_AT > ? OR STARTED_AT > ?", //$NON-NLS-1$
						PersistentAlert.class);
				q.setParameter(1, since);
				q.setParameter(2, since);
				for (Object o : q.getResultList())
					add(alerts, EventsService.toAlert((PersistentAlert) o), request);
			} finally {
				em.close();
			}
		}
		GetAlertsResponse response = new GetAlertsResponse();
		response.setAlerts(alerts);
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * Publishes the alert of a background task: running while stoppedAt is -1, else done
	 * (progress 1).
	 *
	 * @return its event, which a running task updates when it ends
	 */
	static AlertEvent publishTaskAlert(String taskType, String taskId, long startedAt, long stoppedAt, IStatus status) {
		Alert alert = new Alert();
		alert.setId(Alert.assignNextID());
		alert.setStartedAt(startedAt);
		alert.setStoppedAt(stoppedAt);
		alert.setProgress(stoppedAt == -1 ? 0 : 1);
		alert.setStatus(status);
		alert.setIdentifier(new BackgroundTaskIdentifier(taskType, taskId));
		AlertEvent event = new AlertEvent();
		event.setAlert(alert);
		EventsService.getInstance().publish(event);
		return event;
	}

	private static void add(SortedSet<Alert> alerts, Alert alert, GetAlertsRequest request) {
		if (alert.getStatus() != null && alert.getStatus().matches(request.getSeverityMask()))
			alerts.add(alert);
	}
}
