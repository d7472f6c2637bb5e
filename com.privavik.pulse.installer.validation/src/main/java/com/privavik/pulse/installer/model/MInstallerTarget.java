/*
 * Models one named installer target with its container, sequence ids, unattended mode, build
 * settings and optional native or web installer. Targets are ordered and printed by name alone.
 */
package com.privavik.pulse.installer.model;

public class MInstallerTarget implements Comparable<MInstallerTarget> {

	private String name;
	private String containerID;
	private String sequenceID;
	private String undoSequenceID;
	private String incompleteDownloadSequenceID;
	private MUnattended unattended;
	private MInstallerBuild installerBuild;
	private MNativeInstaller nativeInstaller;
	private MWebInstaller webInstaller;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContainerID() {
		return containerID;
	}

	public void setContainerID(String containerID) {
		this.containerID = containerID;
	}

	public String getSequenceID() {
		return sequenceID;
	}

	public void setSequenceID(String sequenceID) {
		this.sequenceID = sequenceID;
	}

	public String getUndoSequenceID() {
		return undoSequenceID;
	}

	public void setUndoSequenceID(String undoSequenceID) {
		this.undoSequenceID = undoSequenceID;
	}

	public String getIncompleteDownloadSequenceID() {
		return incompleteDownloadSequenceID;
	}

	public void setIncompleteDownloadSequenceID(String incompleteDownloadSequenceID) {
		this.incompleteDownloadSequenceID = incompleteDownloadSequenceID;
	}

	public MUnattended getUnattended() {
		return unattended;
	}

	public void setUnattended(MUnattended unattended) {
		this.unattended = unattended;
	}

	public MInstallerBuild getInstallerBuild() {
		return installerBuild;
	}

	public void setInstallerBuild(MInstallerBuild installerBuild) {
		this.installerBuild = installerBuild;
	}

	public MNativeInstaller getNativeInstaller() {
		return nativeInstaller;
	}

	public void setNativeInstaller(MNativeInstaller nativeInstaller) {
		this.nativeInstaller = nativeInstaller;
	}

	public MWebInstaller getWebInstaller() {
		return webInstaller;
	}

	public void setWebInstaller(MWebInstaller webInstaller) {
		this.webInstaller = webInstaller;
	}

	/**
	 * String.valueOf turns a null name into "null", so comparing never throws, but a nameless
	 * target sorts as if it were named "null".
	 */
	String sortKey() {
		return String.valueOf(name);
	}

	/**
	 * Two targets with the same name compare as 0, so a sorted set keeps only one of them. The
	 * other fields play no part in the comparison.
	 */
	public int compareTo(MInstallerTarget o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}

	/**
	 * Both installers may be present at once; the has-methods only test each field for null.
	 */
	public boolean hasNativeInstaller() {
		return nativeInstaller != null;
	}
	public boolean hasWebInstaller() {
		return webInstaller != null;
	}
}
