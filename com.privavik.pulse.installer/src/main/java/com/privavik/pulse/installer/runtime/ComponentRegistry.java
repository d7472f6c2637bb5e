package com.privavik.pulse.installer.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Maps the ids that an installer definition gives containers, modules and processors to their
 * classes. Each part lists its ids in META-INF/installer-components.properties (id=class name);
 * an id that no list holds is taken as a class name.
 */
public class ComponentRegistry {

	public static final String COMPONENTS = "META-INF/installer-components.properties";

	private final Map<String, String> classNames = new HashMap<String, String>();
	private final ClassLoader loader;

	public ComponentRegistry(ClassLoader loader) {
		this.loader = loader;
		try {
			Enumeration<URL> lists = loader.getResources(COMPONENTS);
			while (lists.hasMoreElements()) {
				Properties ids = new Properties();
				try (InputStream in = lists.nextElement().openStream()) {
					ids.load(in);
				}
				for (String id : ids.stringPropertyNames()) {
					classNames.put(id, ids.getProperty(id).trim());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read the installer component lists", e);
		}
	}

	public static ComponentRegistry getDefault() {
		return new ComponentRegistry(ComponentRegistry.class.getClassLoader());
	}

	public void register(String id, Class<?> type) {
		classNames.put(id, type.getName());
	}

	public Class<?> resolve(String id) {
		String name = classNames.containsKey(id) ? classNames.get(id) : id;
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No installer component for id [" + id + "]", e);
		}
	}

	/**
	 * A new instance of the component the id names, which must be a kind.
	 */
	public <T> T create(String id, Class<T> kind) {
		Class<?> type = resolve(id);
		if (!kind.isAssignableFrom(type)) {
			throw new IllegalArgumentException("Component [" + id + "] is a " + type.getName() + ", not a " + kind.getName());
		}
		try {
			return kind.cast(type.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create component [" + id + "]", e);
		}
	}
}
