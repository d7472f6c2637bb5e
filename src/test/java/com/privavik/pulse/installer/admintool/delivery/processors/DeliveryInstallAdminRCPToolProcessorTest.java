/*
 * Builds a small gzip tar archive with the system tar command and checks that
 * DeliveryInstallAdminRCPToolProcessor.processTGZStream lays its files out under the target folder
 * with the archive's top folder removed.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryInstallAdminRCPToolProcessorTest {

	/** The console's archive as tar makes it, with its folders as entries, unpacks without its top folder. */
	@Test
	void unpacksATarWithFolderEntries(@TempDir Path tmp) throws Exception {
		Path tool = Files.createDirectories(tmp.resolve("tool/plugins"));
		Files.writeString(tool.resolve("a.jar"), "a");
		Files.writeString(tmp.resolve("tool/admin-console.ini"), "-vmargs");
		// Runs tar from the temp folder, so every entry name starts with tool/ and the folders get
		// entries of their own; a nonzero exit fails the test before anything is unpacked.
		Process tar = new ProcessBuilder("tar", "czf", "tool.tgz", "tool").directory(tmp.toFile()).inheritIO().start();
		assertEquals(0, tar.waitFor());

		Path target = tmp.resolve("install");
		try (InputStream in = Files.newInputStream(tmp.resolve("tool.tgz"))) {
			new DeliveryInstallAdminRCPToolProcessor().processTGZStream(in, target.toFile());
		}

		// tool/plugins/a.jar lands at plugins/a.jar, so the leading tool/ is dropped.
		assertEquals("a", Files.readString(target.resolve("plugins/a.jar")));
		assertTrue(Files.isRegularFile(target.resolve("admin-console.ini")));
	}
}
