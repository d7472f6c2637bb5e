package com.privavik.pulse.common.delivery.model.alert;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The alert reports on a background task of the server, by task type and task id.
 */
@XmlType(name = "background-task")
public class BackgroundTaskIdentifier extends AlertIdentifier {

	private String taskType;
	private String taskId;

	public BackgroundTaskIdentifier() {
	}

	public BackgroundTaskIdentifier(String taskType, String taskId) {
		this.taskType = taskType;
		this.taskId = taskId;
	}

	@XmlAttribute(name = "task-type")
	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	@XmlAttribute(name = "task-id")
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
