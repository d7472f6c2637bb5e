/*
 * A property scope keyed by the branded installer id, whose parent is the system scope; the new
 * parent instance made on each call still equals the others, because PropertyScope compares class
 * name and id.
 */
package com.privavik.pulse2.model.properties;

/**
 * The scope of a branded installer, below the system scope.
 */
public class InstallerScope extends PropertyScope {

	private final String brandedInstallerId;

	public InstallerScope(String brandedInstallerId) {
		this.brandedInstallerId = brandedInstallerId;
	}

	public String getBrandedInstallerId() {
		return brandedInstallerId;
	}

	@Override
	protected String getScopeID() {
		return brandedInstallerId;
	}

	@Override
	public PropertyScope getParentScope() {
		return new SystemOverrideScope();
	}
}
