package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.Key;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuration values by key name; a name "%x" reads the property x. Image values are paths of
 * resources, relative to the resource folder.
 */
public class ConfigurationContextImpl extends TypedContext implements IConfigurationContext {

	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, String> properties = new HashMap<String, String>();
	private File resourceFolder;

	public ConfigurationContextImpl() {
	}

	public ConfigurationContextImpl(Map<String, String> values, Map<String, String> properties, File resourceFolder) {
		this.values.putAll(values);
		this.properties.putAll(properties);
		this.resourceFolder = resourceFolder;
	}

	private String value(Key key) {
		String name = key.getName();
		if (name == null) {
			throw new IllegalStateException(key + " is not declared by a bound ConfigurationConsumer key set");
		}
		if (name.startsWith("%")) {
			return properties.get(name.substring(1));
		}
		return values.get(name);
	}

	public String get(TextKey key) {
		return value(key);
	}

	public Integer get(IntegerKey key) {
		String value = value(key);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	public Boolean get(BooleanKey key) {
		String value = value(key);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	public NamedInputStream get(ImageKey key) {
		String value = value(key);
		if (value == null) {
			return null;
		}
		File file = new File(value);
		if (!file.isAbsolute() && resourceFolder != null) {
			file = new File(resourceFolder, value);
		}
		try {
			return new NamedInputStream(file.getName(), file.length(), new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}
}
