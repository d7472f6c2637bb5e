package com.privavik.pulse2.model;

/**
 * A licence the branding excludes from acceptance: the id of the installable unit and the
 * range of its versions.
 */
public class ExcludedLicense {

	private final String id;
	private final String range;

	public ExcludedLicense(String id, String range) {
		this.id = id;
		this.range = range;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the version range as text, or null or blank for all versions
	 */
	public String getRange() {
		return range;
	}
}
