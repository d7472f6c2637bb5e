package com.privavik.pulse.installer.model;

public class MImage extends MKeyedValue {

	private String src;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		if (originalSrc == null) {
			originalSrc = src;
		}
		this.src = src;
	}

	private String originalSrc;

	/**
	 * The src this value was first given, before the build moved the image.
	 */
	public String getOriginalSrc() {
		return originalSrc;
	}
}
