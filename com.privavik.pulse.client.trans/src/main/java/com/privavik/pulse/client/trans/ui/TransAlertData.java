package com.privavik.pulse.client.trans.ui;

/**
 * One entry of the alerts table. The guid is the task id given when the alert was added.
 */
public class TransAlertData {
	private final String guid;
	int severity;
	/** The row of the notifications table that shows this alert. */
	Object row;

	public TransAlertData(String guid, int severity) {
		this.guid = guid;
		this.severity = severity;
	}

	public String getGuid() {
		return guid;
	}

	/** An IStatus severity. */
	public int getSeverity() {
		return severity;
	}
}
