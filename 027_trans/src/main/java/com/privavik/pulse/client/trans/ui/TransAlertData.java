package com.privavik.pulse.client.trans.ui;

/**
 * One entry of the alerts table. The guid is the task id given when the alert was added.
 */
public class TransAlertData {
	private final String guid;
	int severity;
	String message;
	String title;
	long progress;
	long startedAt;
	long stoppedAt;
	/** The row of the notifications table that shows this alert. */
	Object row;

	public TransAlertData(String guid, int severity, String message, String title, long progress, long startedAt,
			long stoppedAt) {
		this.guid = guid;
		update(severity, message, title, progress, startedAt, stoppedAt);
	}

	void update(int severity, String message, String title, long progress, long startedAt, long stoppedAt) {
		this.severity = severity;
		this.message = message;
		this.title = title;
		this.progress = progress;
		this.startedAt = startedAt;
		this.stoppedAt = stoppedAt;
	}

	public String getGuid() {
		return guid;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public long getProgress() {
		return progress;
	}
}
