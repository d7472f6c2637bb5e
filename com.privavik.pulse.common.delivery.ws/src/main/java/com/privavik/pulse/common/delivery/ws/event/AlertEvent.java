/*
 * Wraps an Alert as an ALERT event whose activity and display time come from that alert, so the
 * alert must be set before isActive, getVisibilityDuration or cloneForTransmission is called.
 */
package com.privavik.pulse.common.delivery.ws.event;

import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.SystemNotificationIdentifier;
import org.eclipse.core.runtime.IStatus;

public class AlertEvent extends DeliveryEvent {

	private Alert alert;

	public AlertEvent() {
		super(EventType.ALERT);
	}

	public Alert getAlert() {
		return alert;
	}

	public void setAlert(Alert alert) {
		this.alert = alert;
	}

	@Override
	public boolean isActive() {
		return alert.isActive();
	}

	/**
	 * The result is in milliseconds and the checks run in order: a system notification gets 600000
	 * whatever its status, then an error gets 600000, a warning 60000, and anything else -1.
	 */
	public int getVisibilityDuration() {
		if (alert.getIdentifier() instanceof SystemNotificationIdentifier) {
			return 10 * 60 * 1000;
		}		
		if (alert.getStatus().matches(IStatus.ERROR)) {
			return 10 * 60 * 1000;
		}
		if (alert.getStatus().matches(IStatus.WARNING)) {
			return 1 * 60 * 1000;
		}
		return -1;
	}
	
	@Override
	public DeliveryEvent cloneForTransmission() {
		AlertEvent copy = new AlertEvent();
		copy.setAlert(alert.clone());
		copy.setSequenceID(getSequenceID());
		return copy;
	}	
}
