/*
 * Runs PulseCleanup on a folder, a subfolder of it and a single file. All the given paths must be
 * gone, while a parent folder that still holds another file stays.
 */
package com.privavik.pulse2.client.common.uninstall;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PulseCleanupTest {

	@Test
	void deletesGivenPathsDeepestFirstAndTheirEmptyParents(@TempDir Path tmp) throws Exception {
		Path install = Files.createDirectories(tmp.resolve("install/plugins/a"));
		Files.writeString(install.resolve("x.jar"), "x");
		Path keep = Files.createDirectories(tmp.resolve("keep"));
		Files.writeString(keep.resolve("other"), "o");
		Path single = Files.writeString(keep.resolve("single.txt"), "s");

		// The folder and its own subfolder are both listed, parent first, along with a file whose
		// folder is not empty.
		PulseCleanup.main(new String[] { tmp.resolve("install").toString(), install.toString(), single.toString() });

		assertFalse(new File(tmp.toFile(), "install").exists());
		assertFalse(single.toFile().exists());
		assertTrue(keep.resolve("other").toFile().exists(), "a parent that is not empty stays");
	}
}
