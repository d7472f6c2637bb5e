package com.privavik.pulse.installer.annotation;

public class TextKey extends Key {

	public TextKey() {
	}

	/**
	 * A key for the given name, e.g. "%public.version" for a property value.
	 */
	public static TextKey resolve(String name) {
		return (TextKey) new TextKey().named(name);
	}
}
