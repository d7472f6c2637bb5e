/*
 * Runs the installer command through CommandLineApplication with
 * InstallerToolsCommandLineContributor, captures what it prints, and checks the help text and the
 * messages for commands the LicenseServerStandIn refuses. One server and one definition file are
 * shared by all tests; startServer writes the definition that each run passes after --server.
 */
package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.commandline.common.AbstractCommandLineContributor;
import com.privavik.pulse2.commandline.common.CommandLineApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.eclipse.maynstall.server.LicenseServerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The installer command through the command-line host, its help, against the refusing licence server stand-in. */
class InstallerCommandTest {

	/**
	 * Shared by every test and stopped once after all of them.
	 */
	private static LicenseServerStandIn server;
	private static File definition;

	/**
	 * Static, so one folder serves the whole class and its files outlive single tests.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// Set before any run; helpWithoutLauncherProperties clears them and then restores them.
		System.setProperty("eclipse.launcher", "installer");
		System.setProperty("eclipse.launcher.name", "installer");
		server = LicenseServerStandIn.start(0);
		definition = dir.resolve("server.properties").toFile();
		// Every run passes this file's path after --server.
		server.writeDefinition(definition);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static File resource(String name) throws Exception {
		return new File(InstallerCommandTest.class.getResource("/installer-tools/" + name).toURI());
	}

	/** Runs "--server DEF --installer ARGS" and returns what it printed. */
	private static String run(int expectedExit, String... args) {
		// Three fixed arguments come first, so run(0, "--help") runs "--server", the definition
		// path, "--installer", "--help".
		String[] all = new String[args.length + 3];
		all[0] = "--server";
		all[1] = definition.getPath();
		all[2] = "--installer";
		System.arraycopy(args, 0, all, 3, args.length);
		List<AbstractCommandLineContributor> contributors = Collections
				.<AbstractCommandLineContributor> singletonList(new InstallerToolsCommandLineContributor());
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output is captured with auto-flush so all of it is in the buffer when the command
		// returns.
		System.setOut(new PrintStream(buffer, true));
		int exit;
		try {
			exit = CommandLineApplication.run(all, contributors);
		} finally {
			// Restored in finally so a failing command doesn't leave later tests writing into the
			// buffer.
			System.setOut(out);
		}
		// The captured output is the failure message when the exit code differs.
		assertEquals(expectedExit, exit, buffer.toString());
		return buffer.toString();
	}

	@Test
	void helpListsTheCommandsOneOptionALine() {
		String help = run(0, "--help");
		for (String command : new String[] { "--build file", "--verify file", "--nls file", "--normalize file", "--guid",
				"--licensemachine", "--listpayments" })
			assertTrue(help.contains(command), help);
		// With (?s) the dot also matches line breaks; the option must be followed by spaces and
		// its description on the same line.
		assertTrue(help.matches("(?s).*--listpayments +List the payments for this user.*"), help);
	}

	@Test
	void helpWithoutLauncherProperties() {
		// clearProperty returns the old value, which the finally block sets back.
		String launcher = System.clearProperty("eclipse.launcher");
		String name = System.clearProperty("eclipse.launcher.name");
		try {
			String help = run(0, "--help");
			assertTrue(help.contains("--guid") && help.contains("--listpayments"), help);
		} finally {
			System.setProperty("eclipse.launcher", launcher);
			System.setProperty("eclipse.launcher.name", name);
		}
	}

	@Test
	void guidAllocationIsRefused() {
		// The refusal is reported in the output with exit code 0.
		String out = run(0, "--guid", "--allocate");
		assertTrue(out.contains("The licence server refuses generateGUID"), out);
	}

	@Test
	void machineAuthorizationIsRefused() {
		String out = run(0, "--licensemachine", "--authorize", "--payment", "17", "--machinealias", "build1");
		assertTrue(out.contains("The licence server refuses modifyMachinePrivileges"), out);
	}

	@Test
	void paymentListIsRefused() {
		String out = run(0, "--listpayments");
		assertTrue(out.contains("The licence server refuses getLicenseInfo"), out);
	}

	@Test
	void buildWithProfileIsRefusedBuildRights() throws Exception {
		// The build is refused for lack of build rights, still with exit code 0.
		String out = run(0, "--build", resource("profile.xml").getPath(), "--target", "linux", "--targetdir",
				dir.resolve("out").toString());
		assertTrue(out.contains("You are not authorized to build installers"), out);
	}

	@Test
	void verifyRejectsBrokenDefinition() throws Exception {
		String out = run(0, "--verify", resource("broken.xml").getPath(), "--target", "linux", "--cachedir",
				dir.resolve("cache").toString());
		assertTrue(out.contains("Error parsing source file"), out);
	}

	@Test
	void normalizeRewritesDefinition() throws Exception {
		File output = dir.resolve("normalized.xml").toFile();
		// Only the written file is checked, not what the command printed.
		run(0, "--normalize", resource("linux.xml").getPath(), "--output", output.getPath());
		String text = Files.readString(output.toPath());
		assertTrue(text.contains("Welcome to the demo") && text.contains("installer-definition"), text);
	}
}
