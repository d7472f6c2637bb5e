/*
 * Keeps one process-wide registry of per-host download rates, loaded from a properties file in the
 * configuration folder when getInstance is first called. getRate answers from memory, and persist
 * writes the table back. Both lock on the instance, and failed reads or writes are logged rather
 * than thrown.
 */
package com.privavik.pulse2.client.common.download;

import com.privavik.pulse2.client.common.PulseClientPaths;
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
 * The download rate (bytes per second) seen from each mirror host, kept between runs in
 * mirrors.properties in the configuration folder.
 */
public class MirrorsPerformanceRegistry {

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static MirrorsPerformanceRegistry instance;

	private final Properties rates = new SortedProperties();

	private static File getFile() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "mirrors.properties"); //$NON-NLS-1$
	}

	public static synchronized MirrorsPerformanceRegistry getInstance() {
		if (instance == null) {
			instance = new MirrorsPerformanceRegistry();
			// No file yet is not an error: the registry just starts empty.
			if (getFile().exists())
				try (InputStream in = new FileInputStream(getFile())) {
					instance.rates.load(in);
				} catch (IOException e) {
					Logger.getLogger(MirrorsPerformanceRegistry.class.getName()).log(Level.WARNING, "Could not read mirror rates", e); //$NON-NLS-1$
				}
		}
		return instance;
	}

	/**
	 * @return the rate last seen from a host, or -1
	 */
	public synchronized long getRate(String host) {
		// A host with no entry gives -1; a host stored as 52000 gives 52000. A stored value that
		// is not a decimal long makes parseLong throw NumberFormatException.
		return Long.parseLong(rates.getProperty(host, "-1")); //$NON-NLS-1$
	}

	public synchronized void persist() {
		// An empty table skips the write, so no empty file is created and an existing file is not
		// overwritten with nothing.
		if (rates.isEmpty())
			return;
		getFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(getFile())) {
			rates.store(out, null);
		} catch (IOException e) {
			Logger.getLogger(MirrorsPerformanceRegistry.class.getName()).log(Level.WARNING, "Could not save mirror rates", e); //$NON-NLS-1$
		}
	}
}
