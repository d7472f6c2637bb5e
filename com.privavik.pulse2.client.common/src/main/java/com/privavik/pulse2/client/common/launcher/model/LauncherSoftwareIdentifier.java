/*
 * Identifies software by id and version, with value equality over both, so it can serve as a set
 * or map key.
 */
package com.privavik.pulse2.client.common.launcher.model;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

public class LauncherSoftwareIdentifier {

	private final String identifier;
	private final Version version;

	public LauncherSoftwareIdentifier(String identifier, Version version) {
		this.identifier = identifier;
		this.version = version;
	}

	public LauncherSoftwareIdentifier(IInstallableUnit iu) {
		this(iu.getId(), iu.getVersion());
	}

	public String getIdentifier() {
		return identifier;
	}

	public Version getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof LauncherSoftwareIdentifier) {
			LauncherSoftwareIdentifier other = (LauncherSoftwareIdentifier) obj;
			// Both fields must be non-null; a null identifier or version throws
			// NullPointerException here and in hashCode.
			if (identifier.equals(other.identifier) && version.equals(other.version)) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Consistent with equals. For example, an identifier hash of 5 and a version hash of 2
		// give 5 + 19 * 2 = 43.
		return identifier.hashCode() + 19 * version.hashCode();
	}

}
