/*
 * Holds two blueprint sources, one from a catalog and one from the installer, and either may be
 * null. Nothing here stops both being set at once. The has-methods only test each field for null,
 * so the caller decides which source applies.
 */
package com.privavik.pulse.installer.model;

public class MInstallBlueprint {

	private MBlueprintFromCatalog blueprintFromCatalog;
	private MBlueprintFromInstaller blueprintFromInstaller;

	public MBlueprintFromCatalog getBlueprintFromCatalog() {
		return blueprintFromCatalog;
	}

	public void setBlueprintFromCatalog(MBlueprintFromCatalog blueprintFromCatalog) {
		this.blueprintFromCatalog = blueprintFromCatalog;
	}

	public MBlueprintFromInstaller getBlueprintFromInstaller() {
		return blueprintFromInstaller;
	}

	public void setBlueprintFromInstaller(MBlueprintFromInstaller blueprintFromInstaller) {
		this.blueprintFromInstaller = blueprintFromInstaller;
	}

	public boolean hasBlueprintFromCatalog() {
		return blueprintFromCatalog != null;
	}
	public boolean hasBlueprintFromInstaller() {
		return blueprintFromInstaller != null;
	}
}
