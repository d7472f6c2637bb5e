/*
 * Runs ResourceUpdaterCLI.main on copies of the test executables in a temporary folder, then reads
 * each rewritten file back to check it. A version string is found by decoding the whole file as
 * UTF-16LE, the encoding Windows version resources store their strings in. The icon is checked by
 * reading the executable's icons back through WindowsExecutableResources and comparing them with
 * the first image IconInfo.ImageLoader reads from the .ico file.
 */
package com.privavik.pulse.tools.installer.winres;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * app.exe was made from app.rc by mingw-w64's windres and gcc; new.ico holds a 16x16 32-bit green icon.
 * app-named.exe is app.exe whose resource section also holds a type named TEXT (one text resource),
 * which the section lists before its ID types.
 */
class ResourceUpdaterCLITest {

	@Test
	void rewritesVersionStringsAndIconInPlace(@TempDir Path tmp) throws Exception {
		Path exe = tmp.resolve("app.exe");
		Files.copy(getClass().getResourceAsStream("/winres/app.exe"), exe);
		Path ico = tmp.resolve("new.ico");
		Files.copy(getClass().getResourceAsStream("/winres/new.ico"), ico);
		// The properties file sets a single version string key, so finding its new value
		// afterwards shows the update was written.
		Path props = Files.writeString(tmp.resolve("v.properties"), "CompanyName=New Company\n");

		// The arguments are the executable, the properties file and then the icon; the update
		// changes the copied file itself.
		ResourceUpdaterCLI.main(new String[] { exe.toString(), props.toString(), ico.toString() });

		assertTrue(new String(Files.readAllBytes(exe), StandardCharsets.UTF_16LE).contains("New Company"));
		try (RandomAccessFile raf = new RandomAccessFile(exe.toFile(), "r")) {
			List<IconInfo.ImageData> icons = new WindowsExecutableResources(Source.from(raf)).loadIcons();
			// After the update exactly one icon image is expected, and its pixel data must equal
			// the .ico file's image byte for byte.
			assertEquals(1, icons.size());
			IconInfo.ImageData expected = new IconInfo.ImageLoader().load(ico.toString())[0];
			assertEquals(16, icons.get(0).width);
			assertArrayEquals(expected.data, icons.get(0).data);
		}
	}

	@Test
	void rewritesVersionStringsBesideNamedResourceType(@TempDir Path tmp) throws Exception {
		Path exe = tmp.resolve("app-named.exe");
		Files.copy(getClass().getResourceAsStream("/winres/app-named.exe"), exe);
		Path props = Files.writeString(tmp.resolve("v.properties"), "CompanyName=New Company\n");

		// No icon argument is passed here, so only the version strings change, read past the named
		// TEXT type that the section lists first.
		ResourceUpdaterCLI.main(new String[] { exe.toString(), props.toString() });

		assertTrue(new String(Files.readAllBytes(exe), StandardCharsets.UTF_16LE).contains("New Company"));
	}
}
