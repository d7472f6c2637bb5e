/*
 * Describes a blueprint as an installer defines it. It holds a guid, a blueprint id and a title,
 * plus an optional catalog blueprint it extends and its plugin requirements. It also holds the
 * footprint of the files it unpacks, the update sites it is hosted at, a lineup, a primary
 * shortcut, and sorted sets of shortcuts and software. Each member is a plain field with a getter
 * and a setter, null when not given, and no field is checked or derived.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MBlueprintFromInstaller {

	private String guid;
	private String blueprintID;
	private String title;
	/**
	 * Names a catalog blueprint by id through MExtendsFromCatalog; null when this blueprint
	 * extends none.
	 */
	private MExtendsFromCatalog extendsFromCatalog;
	private MIncludePluginRequirements includePluginRequirements;
	/**
	 * Gives the unpacked size and the content entries through MFootprint.
	 */
	private MFootprint footprint;
	private MHostedAt hostedAt;
	private MLineup lineup;
	private MPrimaryShortcut primaryShortcut;
	/**
	 * Held by reference, so changes made to the set that was passed in show up here.
	 */
	private SortedSet<MShortcut> shortcuts;
	private SortedSet<MSoftware> software;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getBlueprintID() {
		return blueprintID;
	}

	public void setBlueprintID(String blueprintID) {
		this.blueprintID = blueprintID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public MExtendsFromCatalog getExtendsFromCatalog() {
		return extendsFromCatalog;
	}

	public void setExtendsFromCatalog(MExtendsFromCatalog extendsFromCatalog) {
		this.extendsFromCatalog = extendsFromCatalog;
	}

	public MIncludePluginRequirements getIncludePluginRequirements() {
		return includePluginRequirements;
	}

	public void setIncludePluginRequirements(MIncludePluginRequirements includePluginRequirements) {
		this.includePluginRequirements = includePluginRequirements;
	}

	public MFootprint getFootprint() {
		return footprint;
	}

	public void setFootprint(MFootprint footprint) {
		this.footprint = footprint;
	}

	public MHostedAt getHostedAt() {
		return hostedAt;
	}

	public void setHostedAt(MHostedAt hostedAt) {
		this.hostedAt = hostedAt;
	}

	public MLineup getLineup() {
		return lineup;
	}

	public void setLineup(MLineup lineup) {
		this.lineup = lineup;
	}

	public MPrimaryShortcut getPrimaryShortcut() {
		return primaryShortcut;
	}

	public void setPrimaryShortcut(MPrimaryShortcut primaryShortcut) {
		this.primaryShortcut = primaryShortcut;
	}

	public SortedSet<MShortcut> getShortcuts() {
		return shortcuts;
	}

	public void setShortcuts(SortedSet<MShortcut> shortcuts) {
		this.shortcuts = shortcuts;
	}

	public SortedSet<MSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<MSoftware> software) {
		this.software = software;
	}
}
