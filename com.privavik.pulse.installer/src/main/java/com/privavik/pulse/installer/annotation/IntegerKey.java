package com.privavik.pulse.installer.annotation;

public class IntegerKey extends Key {

	public IntegerKey() {
	}

	/**
	 * A key for the given name, e.g. "%public.version" for a property value.
	 */
	public static IntegerKey resolve(String name) {
		return (IntegerKey) new IntegerKey().named(name);
	}
}
