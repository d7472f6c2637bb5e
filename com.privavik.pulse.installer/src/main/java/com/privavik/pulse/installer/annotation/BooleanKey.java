package com.privavik.pulse.installer.annotation;

public class BooleanKey extends Key {

	public BooleanKey() {
	}

	/**
	 * A key for the given name, e.g. "%public.version" for a property value.
	 */
	public static BooleanKey resolve(String name) {
		return (BooleanKey) new BooleanKey().named(name);
	}
}
