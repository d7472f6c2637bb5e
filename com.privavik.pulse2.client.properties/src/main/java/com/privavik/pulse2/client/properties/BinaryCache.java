package com.privavik.pulse2.client.properties;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The files of binary properties: properties/binary in the common folder of the client.
 */
public class BinaryCache {

	private static final Object lock = new Object();

	public static File getFolder() {
		return new File(new File(PulseClientPaths.getInstance().getCommonBaseDirectory(), "properties"), "binary"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the bytes of a property to its file.
	 * @return the file name
	 */
	static String store(String propertyName, byte[] bytes) throws IOException {
		synchronized (lock) {
			File folder = getFolder();
			folder.mkdirs();
			Files.write(new File(folder, propertyName).toPath(), bytes);
			return propertyName;
		}
	}

	/**
	 * Returns once no binary property file is being written.
	 */
	public static void waitForInitialization() {
		synchronized (lock) {
			getFolder().mkdirs();
		}
	}
}
