package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The square image sizes used by brandings, in pixels.
 */
@XmlEnum
public enum ImageSize {
	SIZE_16x16(16), SIZE_24x24(24), SIZE_32x32(32), SIZE_48x48(48), SIZE_64x64(64), SIZE_128x128(128), SIZE_256x256(256);

	private final int pixels;

	private ImageSize(int pixels) {
		this.pixels = pixels;
	}

	public int getX() {
		return pixels;
	}

	public int getY() {
		return pixels;
	}
}
