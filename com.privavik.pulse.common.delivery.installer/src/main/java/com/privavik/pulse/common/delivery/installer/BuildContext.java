package com.privavik.pulse.common.delivery.installer;

import java.io.File;

/**
 * Where the resolution and build of a package put their work.
 */
public class BuildContext {

	private final File destinationDirectory;

	/**
	 * @param destinationDirectory the work folder of the package, or null when nothing is written
	 */
	public BuildContext(File destinationDirectory) {
		this.destinationDirectory = destinationDirectory;
	}

	public File getDestinationDirectory() {
		return destinationDirectory;
	}
}
