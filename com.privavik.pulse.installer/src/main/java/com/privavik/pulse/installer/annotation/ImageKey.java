package com.privavik.pulse.installer.annotation;

public class ImageKey extends Key {

	public ImageKey() {
	}

	/**
	 * A key for the given name, e.g. "%public.version" for a property value.
	 */
	public static ImageKey resolve(String name) {
		return (ImageKey) new ImageKey().named(name);
	}
}
