/*
 * Loads the client's settings lazily from a properties file in the configuration folder on first
 * use and keeps them in one static Properties object shared by every caller. setProperty and
 * clearProperty change only that in-memory copy, and persist writes the whole set back, creating
 * the folder first. A missing file gives an empty set, and read or write failures are only logged
 * as warnings, never thrown.
 */
package com.privavik.pulse2.client.common;

import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's own settings, kept in pulse.client.properties in the configuration folder. Changes
 * stay in memory until persist.
 */
public class PulseClientProperties {

	private static final Logger logger = Logger.getLogger(PulseClientProperties.class.getName());

	/**
	 * Null until the first load; it is never reset afterwards, so later edits to the file on disk
	 * are not seen by this process.
	 */
	private static Properties properties;

	public static File getFile() {
		// Recomputed on each call, so the path follows whatever base folder PulseClientPaths holds
		// at the moment of the call.
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "pulse.client.properties"); //$NON-NLS-1$
	}

	/**
	 * Synchronized so that only one thread creates and fills the shared object; callers of load
	 * outside this lock use the result without further locking.
	 */
	private static synchronized Properties load() {
		if (properties == null) {
			properties = new SortedProperties();
			File file = getFile();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (IOException e) {
					logger.log(Level.WARNING, "Could not read " + file, e); //$NON-NLS-1$
				}
			}
		}
		return properties;
	}

	public static String getProperty(String name) {
		return load().getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return load().getProperty(name, defaultValue);
	}

	/**
	 * A null value clears the property.
	 */
	public static void setProperty(String name, String value) {
		// Properties, a Hashtable, rejects null values with a NullPointerException, so a null
		// value is routed to removal instead.
		if (value == null)
			clearProperty(name);
		else
			load().setProperty(name, value);
	}

	public static void clearProperty(String name) {
		load().remove(name);
	}

	public static synchronized void persist() {
		File file = getFile();
		// Lets the first save succeed when the configuration folder does not exist yet; if mkdirs
		// fails, opening the stream throws and the error is logged.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Writes every entry held in memory, including those loaded from the file; a null
			// comment leaves only the timestamp header line.
			load().store(out, null);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not write " + file, e); //$NON-NLS-1$
		}
	}
}
