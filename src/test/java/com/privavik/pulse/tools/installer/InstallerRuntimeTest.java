package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.maynstall.server.LicenseServerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer command as its users run it (bin/installer, Equinox) from the compiled classes,
 * with the installers site that bin/installer-site makes from them, against the refusing licence
 * server stand-in.
 */
class InstallerRuntimeTest {

	@TempDir
	static Path dir;

	private static LicenseServerStandIn server;
	private static File classes, definition, linux;

	@BeforeAll
	static void makeSite() throws Exception {
		classes = new File(InstallerToolsCommandLineContributor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		linux = new File(InstallerRuntimeTest.class.getResource("/installer-tools/linux.xml").toURI());
		server = LicenseServerStandIn.start(0);
		definition = dir.resolve("server.properties").toFile();
		server.writeDefinition(definition);
		exec("site.log", "bin/installer-site", dir.resolve("site").toString());
		Properties props = new Properties();
		props.setProperty("com.privavik.oneinstall.installers.src.uri", dir.resolve("site").toUri().toString());
		try (FileWriter out = new FileWriter(definition, true)) {
			props.store(out, "installers site");
		}
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static String exec(String log, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile());
		builder.command().set(0, new File(command[0]).getAbsolutePath());
		builder.environment().put("INSTALLER_CLASSES", classes.getPath());
		builder.environment().put("INSTALLER_RUNTIME", dir.resolve("runtime").toString());
		Process process = builder.start();
		assertTrue(process.waitFor(10, TimeUnit.MINUTES), command[0]);
		String out = Files.readString(dir.resolve(log));
		assertEquals(0, process.exitValue(), out);
		return out;
	}

	/** Runs bin/installer --no-build --server DEF ARGS and returns what it printed. */
	private static String installer(String log, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("bin/installer", "--no-build", "--server", definition.getPath()));
		command.addAll(Arrays.asList(args));
		return exec(log, command.toArray(new String[command.size()]));
	}

	@Test
	void verifyAcceptsDefinition() throws Exception {
		String out = installer("verify.log", "--verify", linux.getPath(), "--target", "linux", "--cachedir", dir.resolve("cache").toString());
		assertTrue(out.contains("Verification results: Passed"), out);
	}

	@Test
	void nlsListsKeysThatLocaleLacks() throws Exception {
		File missing = dir.resolve("missing.xml").toFile();
		String out = installer("nls.log", "--nls", linux.getPath(), "--target", "linux", "--cachedir", dir.resolve("cache").toString(),
				"--missing", "--locales", "de", "--output", missing.getPath());
		String text = Files.readString(missing.toPath());
		assertTrue(text.contains("unattended.console.result.code") && !text.contains("result.message"), out + text);
	}

	/**
	 * The build lays the installer down from the site, validates and writes its settings, and then
	 * the licence server refuses to register it, so no binary is made.
	 */
	@Test
	void buildIsRefusedRegistration() throws Exception {
		File out = dir.resolve("out").toFile();
		String printed = installer("build.log", "--build", linux.getPath(), "--target", "linux", "--targetdir", out.getPath());
		assertTrue(printed.contains("The licence server refuses registerInstaller") && printed.contains("No installer binary created"), printed);
	}
}
