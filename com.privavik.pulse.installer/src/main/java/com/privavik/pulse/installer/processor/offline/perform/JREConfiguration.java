package com.privavik.pulse.installer.processor.offline.perform;

import java.io.File;

/**
 * The JRE an installed program runs with; none means the program's own.
 */
public class JREConfiguration {

	private File jre;

	public File getJre() {
		return jre;
	}

	public void setJre(File jre) {
		this.jre = jre;
	}
}
