package com.privavik.pulse.client.delivery.admin;

import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.equinox.p2.metadata.Version;

/**
 * Holds the versions seen for one entry plus an optional chosen one; the TreeSet keeps them in
 * ascending order.
 */
public class ExposedIUVersion implements IModelDecorator {

	private SortedSet<Version> versions;
	private Version selectedVersion;
	
	public ExposedIUVersion() {
		this.versions = new TreeSet<Version>();
	}
	
	@Override
	public void initialize(ModelObject modelObject, Object data) {
	}

	@Override
	public void modelReloaded() {
	}
	
	public Version getLatestVersion() {
		// Ascending order makes last() the highest version; null when none were added.
		return versions.isEmpty() ? null : versions.last();
	}

	public void addVersion(Version version) {
		this.versions.add(version);
	}

	public SortedSet<Version> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<Version> versions) {
		this.versions = versions;
	}

	public boolean hasVersions() {
		return !versions.isEmpty();
	}

	public Version getSelectedVersion() {
		// Without an explicit choice this falls back to the latest version, which may also be
		// null.
		return selectedVersion == null ? getLatestVersion() : selectedVersion;
	}

	public void setSelectedVersion(Version selectedVersion) {
		this.selectedVersion = selectedVersion;
	}
}
