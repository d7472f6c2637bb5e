/*
 * Holds a language and an optional country and joins them into a locale string.
 */
package com.privavik.pulse.installer.model;

public class MLocale {

	private String language;
	private String country;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLocaleString() {
		// For example, "de" and "AT" give "de_AT", and a null country gives just "de".
		return country == null ? language : language + "_" + country;
	}
}
