/*
 * Turns alert events from a delivery event stream into entries of a trans alerts provider,
 * remembering each entry by alert id so that later events for the same alert update it instead of
 * adding another. Active alerts are added or refreshed straight away. A stopped alert stays shown
 * until its stop time plus the event's visibility duration, and then a background job removes it.
 * If that moment has already passed, or the duration is negative, the alert is removed at once.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.trans.ui.ITransAlertsProvider;
import com.privavik.pulse.client.trans.ui.TransAlertData;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.status.DeliveryStatus;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventType;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class NotificationsEventListener implements DeliveryEventListener {

	private ITransAlertsProvider alertsProvider;
	/**
	 * Maps alert id to the provider entry created for it; both received and the hide job read it
	 * to find the entry to update or remove.
	 */
	private Map<Long, TransAlertData> activeAlerts = new HashMap<Long, TransAlertData>();
	private IAdminDashboard dashboard;
	
	public NotificationsEventListener(IAdminDashboard dashboard, ITransAlertsProvider alertsProvider) {
		this.alertsProvider = alertsProvider;
		this.dashboard = dashboard;
	}
	
	public void received(DeliveryEvent event) {
		if (event.getType() != EventType.ALERT)
			return;
		Alert alert = ((AlertEvent) event).getAlert();
		if (alert == null)
			return;
		// A null result means no entry has been created for this alert yet, so updateAlertProvider
		// will add one.
		TransAlertData data = this.activeAlerts.get(alert.getId());
		if (alert.isActive()) {
			updateAlertProvider(alert, data);
		} else {
			int visibilityDuration = ((AlertEvent)event).getVisibilityDuration();
			// remaining time the stopped alert stays visible; a negative duration hides it at once
			long delay = (visibilityDuration < 0 ? -1 : (alert.getStoppedAt() + visibilityDuration - System.currentTimeMillis()));
			// Example: stoppedAt 10000, duration 5000, now 12000 gives delay 3000, so the alert is
			// refreshed and hidden 3 seconds later; with now 16000 the delay is -1000 and the
			// entry is removed immediately.
			if (delay > 0) {
				data = updateAlertProvider(alert, data);
				// A system job is kept out of the user's progress views; it looks up the entry by
				// id when it runs.
				Job job = new HideAlertJob("hide", alert);
				job.setSystem(true);
				job.schedule(delay);
			} else {
				if (data != null) {
					this.alertsProvider.removeAlert(data);
				}
			}
		}
	}

	/**
	 * The short title is the status's own short title when it is a DeliveryStatus that has one,
	 * otherwise a severity label. A new entry is added and recorded in activeAlerts; an existing
	 * one is updated in place. Returns the entry in both cases.
	 */
	protected TransAlertData updateAlertProvider(Alert alert, TransAlertData data) {
		IStatus status = alert.getStatus();
		String shortTitle = null;
		if(status instanceof DeliveryStatus) {
			DeliveryStatus ds = (DeliveryStatus)status;
			if(ds.getShortTitle() != null) 
				shortTitle = ds.getShortTitle();
			else 
				shortTitle = createSubMessage(status);
		} else {
			shortTitle = createSubMessage(status);
		}
		if(data == null) {
			
			String taskId = null;
			// Only background task alerts carry a task id; every other identifier passes null to
			// the provider.
			if(alert.getIdentifier() instanceof BackgroundTaskIdentifier) {
				taskId = ((BackgroundTaskIdentifier)alert.getIdentifier()).getTaskId();
			}
			
			data = this.alertsProvider.addAlert(
					status.getSeverity(), 
					status.getMessage(), 
					shortTitle , 
					alert.getProgress(), 
					alert.getStartedAt(), 
					alert.getStoppedAt(), 
					taskId);			
			this.activeAlerts.put(alert.getId(), data);
		} else {
			this.alertsProvider.updateAlert(data, 
					status.getSeverity(), 
					status.getMessage(), 
					shortTitle, 
					alert.getProgress(), 
					alert.getStartedAt(), 
					alert.getStoppedAt());
		}
		return data;
	}
	
	/**
	 * INFO, WARNING and ERROR map to labels from the dashboard configuration; any other severity,
	 * such as OK or CANCEL, yields text holding the raw severity number.
	 */
	private String createSubMessage(IStatus status) {
		
		switch(status.getSeverity()) {
		
		case IStatus.INFO:
			return dashboard.getConfiguration().get(AdminConsoleKeys.NOTIFICATION_INFO_LABEL);
		case IStatus.WARNING:
			return dashboard.getConfiguration().get(AdminConsoleKeys.NOTIFICATION_WARNING_LABEL);
		case IStatus.ERROR:
			return dashboard.getConfiguration().get(AdminConsoleKeys.NOTIFICATION_ERROR_LABEL);
		default:
			return new StringBuilder("Unexpected status [")
				.append(status.getSeverity())
				.append("]")
				.toString();
		}
	}
	
	private final class HideAlertJob extends Job {
		private final Alert alert;

		private HideAlertJob(String name, Alert toHide) {
			super(name);
			this.alert = toHide;
		}

		/**
		 * Reads the map when the job runs rather than at scheduling, so it removes whichever entry
		 * is recorded for the alert id at that moment.
		 */
		protected IStatus run(IProgressMonitor monitor) {
			TransAlertData data = activeAlerts.get(this.alert.getId());
			if (data != null)
				alertsProvider.removeAlert(data);
			return Status.OK_STATUS;
		}
	}

}
