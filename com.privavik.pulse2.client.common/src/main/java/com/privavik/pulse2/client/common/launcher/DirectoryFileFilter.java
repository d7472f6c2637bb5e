/*
 * File filter that accepts a path only when it is a directory.
 */
package com.privavik.pulse2.client.common.launcher;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFileFilter implements FileFilter {

	public boolean accept(File pathname) {
		return pathname.isDirectory();
	}

}
