package com.privavik.pulse2.model;

import org.eclipse.equinox.p2.metadata.VersionRange;

/**
 * A licence the branding excludes from acceptance: the id of the installable unit and the
 * range of its versions.
 */
public class ExcludedLicense {

	private final String id;
	private final VersionRange range;

	public ExcludedLicense(String id, VersionRange range) {
		this.id = id;
		this.range = range;
	}

	public String getId() {
		return id;
	}

	public VersionRange getRange() {
		return range;
	}
}
