package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.Key;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.model.MBoolean;
import com.privavik.pulse.installer.model.MConfiguration;
import com.privavik.pulse.installer.model.MImage;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.model.MInteger;
import com.privavik.pulse.installer.model.MKeyedValue;
import com.privavik.pulse.installer.model.MText;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Configuration values by key name, each for no scope ("") or for a key scope; a component run
 * in key scopes sees their values before the unscoped ones. A name "%x" reads the property x
 * (public.version, internal.version) or else the value of x.
 * Image values are paths of resources, relative to the resource folder.
 */
public class ConfigurationContextImpl extends TypedContext implements IConfigurationContext {

	private final Map<String, Map<String, String>> values;
	private final Map<String, String> properties;
	private final File resourceFolder;
	private final String[] scopes;

	public ConfigurationContextImpl(Map<String, String> values, Map<String, String> properties, File resourceFolder) {
		this(new HashMap<String, Map<String, String>>(), properties, resourceFolder, new String[0]);
		this.values.put("", new HashMap<String, String>(values));
	}

	private ConfigurationContextImpl(Map<String, Map<String, String>> values, Map<String, String> properties,
			File resourceFolder, String[] scopes) {
		this.values = values;
		this.properties = properties;
		this.resourceFolder = resourceFolder;
		this.scopes = scopes;
	}

	/**
	 * The configuration of an installer instance: the global values, overridden by those of the
	 * configuration for the default locale (language, then language_country).
	 */
	public static ConfigurationContextImpl fromModel(MInstallerInstance instance, File resourceFolder) {
		Map<String, String> properties = new HashMap<String, String>();
		if (instance.getPublicVersion() != null) {
			properties.put("public.version", instance.getPublicVersion());
		}
		if (instance.getInternalVersion() != null) {
			properties.put("internal.version", instance.getInternalVersion());
		}
		ConfigurationContextImpl result = new ConfigurationContextImpl(new HashMap<String, Map<String, String>>(), properties,
				resourceFolder, new String[0]);
		Locale locale = Locale.getDefault();
		for (String applicable : new String[] { null, locale.getLanguage(), locale.toString() }) {
			for (MConfiguration configuration : instance.getConfiguration()) {
				if ((applicable == null ? configuration.isGlobal() : applicable.equals(configuration.getLocaleString()))
						&& configuration.getValues() != null) {
					for (MKeyedValue value : configuration.getValues()) {
						result.put(value);
					}
				}
			}
		}
		return result;
	}

	private void put(MKeyedValue value) {
		Object v = value instanceof MText ? ((MText) value).getValue()
				: value instanceof MImage ? ((MImage) value).getSrc()
				: value instanceof MBoolean ? ((MBoolean) value).getValue()
				: value instanceof MInteger ? ((MInteger) value).getValue() : null;
		if (v == null) {
			return;
		}
		String[] valueScopes = value.getScopesArray();
		for (String scope : valueScopes.length == 0 ? new String[] { "" } : valueScopes) {
			Map<String, String> scoped = values.get(scope);
			if (scoped == null) {
				scoped = new HashMap<String, String>();
				values.put(scope, scoped);
			}
			scoped.put(value.getKey(), v.toString());
		}
	}

	/**
	 * The same values as seen from the given key scopes.
	 */
	public ConfigurationContextImpl scoped(String[] keyScopes) {
		ConfigurationContextImpl result = new ConfigurationContextImpl(values, properties, resourceFolder, keyScopes);
		result.data = data;
		result.contexts = contexts;
		return result;
	}

	private String value(Key key) {
		String name = key.getName();
		if (name == null) {
			throw new IllegalStateException(key + " has no name: it is not a KeyMeta field of a key set");
		}
		if (name.startsWith("%")) {
			// a property of the instance, else a parameter of the definition, which the build
			// merges into the configuration under its id
			name = name.substring(1);
			if (properties.containsKey(name)) {
				return properties.get(name);
			}
		}
		for (String scope : scopes) {
			Map<String, String> scoped = values.get(scope);
			if (scoped != null && scoped.containsKey(name)) {
				return scoped.get(name);
			}
		}
		Map<String, String> unscoped = values.get("");
		return unscoped == null ? null : unscoped.get(name);
	}

	public String get(TextKey key) {
		return value(key);
	}

	public Integer get(IntegerKey key) {
		String value = value(key);
		return value == null ? null : Integer.valueOf(value.trim());
	}

	/**
	 * False when the key has no value.
	 */
	public Boolean get(BooleanKey key) {
		String value = value(key);
		return Boolean.valueOf(value == null ? null : value.trim());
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
