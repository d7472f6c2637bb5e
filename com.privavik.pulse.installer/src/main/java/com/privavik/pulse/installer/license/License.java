package com.privavik.pulse.installer.license;

/**
 * A licence agreement the user accepts during installation (its text).
 */
public class License {

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
