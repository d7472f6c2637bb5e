/*
 * Receives the alert notification the user selected, as its TransAlertData.
 */
package com.privavik.pulse.client.trans.ui;

public interface IAlertSelectionDelegate {
	public void alertNotificationSelected(TransAlertData alert);
}
