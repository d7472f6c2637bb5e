/*
 * Pairs a version with its display label. Ordering, equality and hashing all use only the version,
 * so two entries with the same version but different labels are equal, while toString returns the
 * label for display.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import org.osgi.framework.Version;

/**
 * A class that holds both version and corresponding label.
 * 
 */
public class VersionLabel implements Comparable<VersionLabel> {
	/** the version */
	private Version version;
	/** the display label */
	private String label;

	public VersionLabel (Version version, String label) {
		this.version = version;
		this.label = label;
	}

	public Version getVersion() {
		return version;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int compareTo(VersionLabel that) {
		return this.version.compareTo(that.version);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VersionLabel)) {
			return false;
		}
		return this.version.equals(((VersionLabel)obj).getVersion());
	}

	@Override
	public int hashCode() {
		return version.hashCode();
	}
	
	@Override
	public String toString() {
		return label;
	}
}
