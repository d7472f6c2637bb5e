/*
 * Loads the response file into Properties the first time, under the instance lock, and answers
 * every later lookup from that cached copy.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the container's unattended response file when a setting is first asked for.
 */
public class UnattendedSettingsContextImpl extends TypedContext implements IUnattendedSettingsContext {

	private Properties settings;

	public synchronized String getSetting(String name) {
		// A container without a response file caches an empty set, so every name then returns
		// null; a read failure throws without caching, so the next call tries again.
		if (settings == null) {
			Properties loaded = new Properties();
			File file = contexts.getContainer(IContainer.class).getUnattendedResponseFile();
			if (file != null) {
				try (InputStream in = new FileInputStream(file)) {
					loaded.load(in);
				} catch (IOException e) {
					throw new IllegalStateException("Unable to read the unattended file " + file, e);
				}
			}
			settings = loaded;
		}
		return settings.getProperty(name);
	}
}
