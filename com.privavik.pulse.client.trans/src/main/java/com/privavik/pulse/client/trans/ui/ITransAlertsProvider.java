/*
 * Creates, updates and removes alerts; addAlert returns the TransAlertData handle that later
 * updateAlert and removeAlert calls take.
 */
package com.privavik.pulse.client.trans.ui;

public interface ITransAlertsProvider {
	public TransAlertData addAlert(int severity, String message, String title, double progress, long startedAt,
			long stoppedAt, String taskId);

	public void updateAlert(TransAlertData data, int severity, String message, String title, double progress,
			long startedAt, long stoppedAt);

	public void removeAlert(TransAlertData data);
}
