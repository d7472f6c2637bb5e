package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A message the server shows in the admin console: a to-do entry (alert) that opens a popup.
 */
@XmlType(name = "console-notification")
public class ConsoleNotification {

	private ConsoleNotificationAlert alert;
	private ConsoleNotificationPopup popup;

	@XmlElement(name = "alert")
	public ConsoleNotificationAlert getAlert() {
		return alert;
	}

	public void setAlert(ConsoleNotificationAlert alert) {
		this.alert = alert;
	}

	@XmlElement(name = "popup")
	public ConsoleNotificationPopup getPopup() {
		return popup;
	}

	public void setPopup(ConsoleNotificationPopup popup) {
		this.popup = popup;
	}
}
