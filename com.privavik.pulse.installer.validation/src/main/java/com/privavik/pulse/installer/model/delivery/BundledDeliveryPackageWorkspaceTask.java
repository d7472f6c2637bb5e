/*
 * An immutable workspace task of a bundled package: file name, storage alias and type, all fixed
 * at construction.
 */
package com.privavik.pulse.installer.model.delivery;

public class BundledDeliveryPackageWorkspaceTask {

	/**
	 * When read from XML, UNKNOWN stands for a type attribute that is absent or matches none of
	 * these names.
	 */
	public enum WorkspaceTaskType {
		PROJECT_SET, PREFERENCES, UNKNOWN, ARBITRARY_FILE, CLASS, GIT_PROJECTS, TARGET_PLATFORM
	}

	private final String filename;
	private final String storageAlias;
	private final WorkspaceTaskType taskType;

	public BundledDeliveryPackageWorkspaceTask(String filename, String storageAlias, WorkspaceTaskType taskType) {
		this.filename = filename;
		this.storageAlias = storageAlias;
		this.taskType = taskType;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * The name under which the task file is stored in the installer.
	 */
	public String getStorageAlias() {
		return storageAlias;
	}

	public WorkspaceTaskType getTaskType() {
		return taskType;
	}
}
