/*
 * Known system JRE versions, each tied to the version string used in configuration.
 */
package com.privavik.pulse.installer.model;

public enum MSystemJreVersion {
	JRE_1_5("1.5"), JRE_1_6("1.6"), JRE_1_7("1.7"), JRE_1_8("1.8");

	private final String configVersion;

	private MSystemJreVersion(String configVersion) {
		this.configVersion = configVersion;
	}

	public String getConfigVersion() {
		return configVersion;
	}

	/**
	 * Exact string match: "1.7" gives JRE_1_7, while "1.7.0" or null gives null.
	 */
	static MSystemJreVersion fromString(String version) {
		for (MSystemJreVersion v : values()) {
			if (v.configVersion.equals(version)) {
				return v;
			}
		}
		return null;
	}
}
