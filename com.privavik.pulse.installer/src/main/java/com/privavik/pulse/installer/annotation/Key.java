package com.privavik.pulse.installer.annotation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A configuration key. A key declared as a KeyMeta field of a ConsumedKeySet takes its name from
 * there (the set is bound when a name is first asked for); resolve-made keys carry it from the
 * start.
 */
public abstract class Key {

	private final Class<?> declaringClass;
	private String name;
	private boolean required = true;

	protected Key() {
		declaringClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> !Key.class.isAssignableFrom(c)).findFirst().orElse(null));
	}

	public String getName() {
		if (name == null && declaringClass != null) {
			bind(declaringClass);
		}
		return name;
	}

	public boolean isRequired() {
		getName();
		return required;
	}

	protected Key named(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Names the key fields of a key set from their KeyMeta and returns the key names.
	 */
	public static java.util.Map<String, Key> bind(Class<?> keySet) {
		java.util.Map<String, Key> keys = new java.util.LinkedHashMap<String, Key>();
		for (Field field : keySet.getFields()) {
			KeyMeta meta = field.getAnnotation(KeyMeta.class);
			if (meta == null || !Modifier.isStatic(field.getModifiers()) || !Key.class.isAssignableFrom(field.getType())) {
				continue;
			}
			try {
				Key key = (Key) field.get(null);
				key.name = meta.name().length() != 0 ? meta.name() : meta.value();
				key.required = meta.required();
				keys.put(key.name, key);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return keys;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
