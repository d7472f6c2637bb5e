/*
 * Moves a file over another through java.nio, which replaces an existing target instead of failing
 * with FileAlreadyExistsException.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SafeFileUtil {

	/**
	 * Moves from onto to, replacing to.
	 */
	public static void safeRename(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
