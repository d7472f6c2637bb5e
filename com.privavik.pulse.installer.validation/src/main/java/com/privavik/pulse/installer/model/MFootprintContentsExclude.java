/*
 * An exclude pattern that sorts by its text.
 */
package com.privavik.pulse.installer.model;

public class MFootprintContentsExclude implements Comparable<MFootprintContentsExclude> {

	private String pattern;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * A null pattern becomes "null", so compareTo never throws, and a null pattern compares equal
	 * to a literal "null".
	 */
	String sortKey() {
		return String.valueOf(pattern);
	}

	public int compareTo(MFootprintContentsExclude o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
