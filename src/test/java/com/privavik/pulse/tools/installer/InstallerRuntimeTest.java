package com.privavik.pulse.tools.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.installer.remote.RemoteInvocationParentStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.eclipse.maynstall.server.LicenseServerStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer command as its users run it (bin/installer, Equinox) from the compiled classes,
 * with the installers site that bin/installer-site makes from them, against the refusing licence
 * server stand-in; and installers as the README's "Trying a laid-down installer" runs them: laid
 * down from that site by the command's verify (as a build lays them down before the licence
 * server refuses to register them), with the files the definition names beside its settings,
 * started with their pulse-one launcher.
 */
class InstallerRuntimeTest {

	/** The GUID of the test's JetBrains package. */
	private static final String GUID = "demo-ide-package";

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
		builder.environment().put("XDG_CONFIG_HOME", dir.resolve("home/.config").toString());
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

	/** Lays the definition's target "linux" down; returns its folder (installer/, settings/). */
	private static Path layDown(String name, Path definitionFile) throws Exception {
		String out = installer(name + "-verify.log", "--verify", definitionFile.toString(), "--target", "linux", "--cachedir",
				dir.resolve(name).toString());
		assertTrue(out.contains("Verification results: Passed"), out);
		try (Stream<Path> work = Files.list(dir.resolve(name).resolve("work"))) {
			return work.filter(p -> p.getFileName().toString().endsWith("-verify")).findFirst().get();
		}
	}

	private static Path copy(String resource, Path target) throws Exception {
		Files.createDirectories(target.getParent());
		Files.copy(new File(InstallerRuntimeTest.class.getResource("/installer-runtime/" + resource).toURI()).toPath(), target);
		return target;
	}

	/** The installer's launcher with the arguments, then, after -vmargs, its home and JVM arguments. */
	private static List<String> launcher(Path layout, String... args) {
		List<String> command = new ArrayList<String>();
		command.add(layout.resolve("installer/pulse-one-64").toString());
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		if (!rest.contains("-vmargs"))
			rest.add("-vmargs");
		rest.add(rest.indexOf("-vmargs") + 1, "-Duser.home=" + dir.resolve("home"));
		command.addAll(rest);
		return command;
	}

	/**
	 * The try's IDE in the layout the JetBrains processors read: a p2 repository whose unit per
	 * version is the IDE's lineup (type package.lineup, the update and patch addresses, from 2.0.0
	 * on a bundled patch), its artifact the IDE archive, unzipped into the installation folder and
	 * launched as bin/idea.sh; metadata.xml lists the package's versions.
	 */
	private static void ideSite(Path site, String... versions) throws IOException {
		Files.createDirectories(site.resolve("binary"));
		StringBuilder units = new StringBuilder(), artifacts = new StringBuilder(), metadata = new StringBuilder();
		for (String version : versions) {
			Map<String, String> files = new LinkedHashMap<String, String>();
			files.put("bin/idea.sh", "#!/bin/sh\ncd \"$(dirname \"$0\")/..\" && date > launched.txt\n");
			files.put("bin/idea.properties", "idea.max.intellisense.filesize=2500\n");
			files.put("lib/version.txt", "IDE " + version + "\n");
			String patch = "";
			if (!version.startsWith("1.")) {
				ByteArrayOutputStream patchZip = new ByteArrayOutputStream();
				try (ZipOutputStream out = new ZipOutputStream(patchZip)) {
					out.putNextEntry(new ZipEntry("lib/patched.txt"));
					out.write("patched\n".getBytes("UTF-8"));
				}
				files.put("configuration/patches/ide.patch.jar", new String(patchZip.toByteArray(), "ISO-8859-1"));
				patch = "<property name='com.privavik.delivery.metadata.iu.intellij.bundled.patch' value='ide.patch.jar'/>";
			}
			Path archive = site.resolve("binary/demo.ide_" + version);
			try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive))) {
				for (Map.Entry<String, String> file : files.entrySet()) {
					out.putNextEntry(new ZipEntry(file.getKey()));
					out.write(file.getValue().getBytes("ISO-8859-1"));
				}
			}
			units.append("<unit id='demo.ide' version='" + version + "' singleton='true'>"
					+ "<update id='demo.ide' range='[0.0.0," + version + ")' severity='0'/><properties>"
					+ "<property name='org.eclipse.equinox.p2.name' value='Demo IDE'/>"
					+ "<property name='com.privavik.delivery.metadata.iu.type' value='package.lineup'/>"
					+ "<property name='com.privavik.delivery.metadata.iu.intellij.updates' value='http://127.0.0.1:8080/updates.xml'/>"
					+ "<property name='com.privavik.delivery.metadata.iu.intellij.patches' value='http://127.0.0.1:8080/patches/'/>"
					+ patch + "</properties>"
					+ "<provides size='1'><provided namespace='org.eclipse.equinox.p2.iu' name='demo.ide' version='" + version + "'/></provides>"
					+ "<artifacts size='1'><artifact classifier='binary' id='demo.ide' version='" + version + "'/></artifacts>"
					+ "<touchpoint id='org.eclipse.equinox.p2.osgi' version='1.0.0'/><touchpointData size='1'><instructions size='3'>"
					+ "<instruction key='install'>org.eclipse.equinox.p2.touchpoint.natives.unzip(source:@artifact,target:${installFolder});"
					+ "org.eclipse.equinox.p2.touchpoint.natives.chmod(targetDir:${installFolder},targetFile:bin/idea.sh,permissions:755);</instruction>"
					+ "<instruction key='uninstall'>org.eclipse.equinox.p2.touchpoint.natives.cleanupzip(source:@artifact,target:${installFolder});</instruction>"
					+ "<instruction key='configure'>setLauncherName(name:bin/idea.sh);</instruction>"
					+ "</instructions></touchpointData></unit>");
			artifacts.append("<artifact classifier='binary' id='demo.ide' version='" + version + "'><properties size='1'>"
					+ "<property name='download.size' value='" + Files.size(archive) + "'/></properties></artifact>");
			metadata.append("<version><software id='demo.ide' title='Demo IDE' version='" + version + "'/></version>");
		}
		Files.writeString(site.resolve("content.xml"), "<?xml version='1.0' encoding='UTF-8'?><?metadataRepository version='1.1.0'?>"
				+ "<repository name='Demo IDE' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'>"
				+ "<units>" + units + "</units></repository>");
		Files.writeString(site.resolve("artifacts.xml"), "<?xml version='1.0' encoding='UTF-8'?><?artifactRepository version='1.1.0'?>"
				+ "<repository name='Demo IDE' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'>"
				+ "<mappings size='1'><rule filter='(&amp; (classifier=binary))' output='${repoUrl}/binary/${id}_${version}'/></mappings>"
				+ "<artifacts>" + artifacts + "</artifacts></repository>");
		Files.writeString(site.resolve("metadata.xml"), "<delivery-package guid='" + GUID + "'>" + metadata + "</delivery-package>");
	}

	private static void waitFor(Path file) throws InterruptedException {
		for (int i = 0; i < 100 && !Files.exists(file); i++)
			Thread.sleep(100);
	}

	/**
	 * The JetBrains package installer, unattended in the console: it shows its progress and
	 * result, installs the IDE into the folder the response file names and starts its launcher,
	 * as its shortcut does; an upgrade is refused while another install holds the package's p2
	 * profile, then brings version 2.0.0 with its bundled patch; the uninstall removes the folder
	 * and the shortcut.
	 */
	@Test
	void jetBrainsPackageInstallsLaunchesUpgradesAndUninstalls() throws Exception {
		Path pkg = dir.resolve("jetbrains");
		copy("jetbrains/installer.xml", pkg.resolve("installer.xml"));
		copy("jetbrains/configuration.xml", pkg.resolve("configuration.xml"));
		copy("jetbrains-pack.xml", dir.resolve("jetbrains-pack.xml"));
		installer("normalize.log", "--normalize", dir.resolve("jetbrains-pack.xml").toString(), pkg.resolve("installer.xml").toString(),
				"--output", pkg.resolve("jetbrains.xml").toString());
		Path layout = layDown("jetbrains-cache", pkg.resolve("jetbrains.xml"));
		ideSite(layout.resolve("settings/site"), "1.0.0");
		Path folder = dir.resolve("IDE");
		Path answers = Files.writeString(dir.resolve("answers.properties"), "install.folder=" + folder + "\nresult.file=" + dir.resolve("result.txt") + "\n");

		String out = exec("install.log", launcher(layout, "--unattended", answers.toString()).toArray(new String[0]));
		assertTrue(out.contains("Installing the IDE") && out.contains("Running [jetbrains.check.another.install.running]") && out.contains("Running [jetbrains.extract.ide]")
				&& out.contains("Running [jetbrains.launch]") && out.contains("The IDE installer has finished.") && !out.contains("Error:"), out);
		assertTrue(Files.readString(folder.resolve("bin/idea.properties")).contains("idea.config.path=${user.home}/.ideaSDC/" + GUID + "/config"));
		assertFalse(Files.exists(folder.resolve("binary")));
		waitFor(folder.resolve("launched.txt"));
		assertTrue(Files.exists(folder.resolve("launched.txt")), "the IDE's launcher ran");
		assertTrue(shortcutStartsIde(folder), "the shortcut started the IDE");

		// the install leaves the site as it was: the new site rewrites each of its files
		ideSite(layout.resolve("settings/site"), "1.0.0", "2.0.0");
		String upgrade = "-Dcom.privavik.pulse.install.override.primary.sequence=jetbrains.upgrade";
		File lock = folder.resolve("p2/org.eclipse.equinox.p2.engine/profileRegistry/" + GUID + ".profile/.lock").toFile();
		try (RandomAccessFile held = new RandomAccessFile(lock, "rw"); FileLock running = held.getChannel().lock(0, 1, false)) {
			out = exec("refused.log", launcher(layout, "--unattended", answers.toString(), "-vmargs", upgrade).toArray(new String[0]));
		}
		assertTrue(out.contains("Running [jetbrains.extract.ide.upgrade]") && out.contains("is in use by another install") && out.contains("Error:"), out);
		assertEquals("IDE 1.0.0", Files.readString(folder.resolve("lib/version.txt")).trim());
		out = exec("upgrade.log", launcher(layout, "--unattended", answers.toString(), "-vmargs", upgrade).toArray(new String[0]));
		assertTrue(!out.contains("Error:") && Files.readString(folder.resolve("lib/version.txt")).contains("IDE 2.0.0")
				&& Files.exists(folder.resolve("lib/patched.txt")), out);
		assertTrue(shortcutStartsIde(folder), "the shortcut started the upgraded IDE");

		out = exec("uninstall.log", launcher(layout, "--unattended", answers.toString(), "-vmargs",
				"-Dcom.privavik.pulse.install.override.primary.sequence=jetbrains.uninstall").toArray(new String[0]));
		assertTrue(out.contains("Running [delivery.uninstall]") && !out.contains("Error:"), out);
		assertFalse(Files.exists(folder), out);
		assertFalse(Files.exists(dir.resolve("home/Demo IDE")), out);
	}

	/** Runs the package's shortcut script, in the home the installer ran with; true if it started the IDE. */
	private static boolean shortcutStartsIde(Path folder) throws Exception {
		Files.delete(folder.resolve("launched.txt"));
		exec("shortcut.log", dir.resolve("home/Demo IDE").toString());
		return Files.exists(folder.resolve("launched.txt"));
	}

	/** A remote-invocation installer reports its progress and log to the parent that started it. */
	@Test
	void remoteInvocationReportsToItsParent() throws Exception {
		Path layout = layDown("remote-cache", copy("remote.xml", dir.resolve("remote/remote.xml")));
		ideSite(layout.resolve("settings/site"), "1.0.0");
		Path answers = Files.writeString(dir.resolve("remote/answers.properties"), "install.folder=" + dir.resolve("remote/IDE") + "\n");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		int exit;
		try {
			exit = new RemoteInvocationParentStandIn().run(0, launcher(layout, "--unattended", answers.toString()));
		} finally {
			System.setOut(out);
		}
		String report = printed.toString("UTF-8");
		assertEquals(0, exit, report);
		assertTrue(report.contains("[parent] installer connected, protocol 1001") && report.contains("[parent] progress 0%")
				&& report.matches("(?s).*\\[parent\\] progress [5-9][0-9]%.*")
				&& report.contains("RemoteInvocationProgressModule: Running processor [jetbrains.extract.ide]")
				&& report.contains("Sequence [remote.install] ended with NEXT"), report);
		assertTrue(Files.exists(dir.resolve("remote/IDE/bin/idea.sh")), report);
	}

	/**
	 * The admin tool installer, a window under the test's X display: Next takes the offered
	 * folder, Next again (on the success page) makes the login item and starts the installed
	 * console, whose dash container runs its blocking module; the console's uninstaller removes
	 * the login item.
	 */
	@Test
	void adminToolInstallsTheConsoleWithItsLoginItem() throws Exception {
		Path layout = layDown("admintool-cache", copy("admintool.xml", dir.resolve("admintool/admintool.xml")));
		Path settings = layout.resolve("settings");
		BufferedImage blank = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(blank, "png", settings.resolve("blank.png").toFile());
		ImageIO.write(new BufferedImage(560, 420, BufferedImage.TYPE_INT_RGB), "png", settings.resolve("background.png").toFile());
		Path console = new File(getClass().getResource("/definitions/console/installer.xml").toURI()).getParentFile().toPath();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(settings.resolve("console-settings.zip"))); Stream<Path> files = Files.walk(console)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(console.relativize(file).toString()));
				Files.copy(file, zip);
			}
			zip.putNextEntry(new ZipEntry("server.xml"));
			zip.write(("<installer-include><configuration><applicability><global/></applicability>"
					+ "<text key=\"control.server.uri\">http://127.0.0.1:8080/</text></configuration></installer-include>").getBytes("UTF-8"));
		}

		Path home = dir.resolve("home");
		Path log = dir.resolve("admintool.log");
		ProcessBuilder builder = new ProcessBuilder(launcher(layout, "-vmargs", "-Dcom.privavik.override.user.home=" + home))
				.redirectErrorStream(true).redirectOutput(log.toFile());
		builder.environment().put("XDG_CONFIG_HOME", home.resolve(".config").toString());
		Process process = builder.start();
		try {
			xdotool("Admin Console Installer", "step [Folder] FORWARD", log);
			xdotool("Admin Console Installer", "step [Success] FORWARD", log);
			assertTrue(process.waitFor(2, TimeUnit.MINUTES), Files.readString(log));
		} finally {
			process.destroy();
		}
		Path folder = home.resolve("secure-delivery-center/Admin Console");
		Path entry = home.resolve(".config/autostart/admin-console.desktop");
		assertTrue(Files.readString(entry).contains("Exec=\"" + folder.resolve("admin-console") + "\""), Files.readString(log));
		assertTrue(Files.readString(folder.resolve("settings/installer.xml")).contains("AdminConsoleContainer"));

		// the console the installer started: its dash container ran the console's start-up
		Path consoleLog = null;
		for (int i = 0; i < 600 && consoleLog == null; i++) {
			Thread.sleep(100);
			File[] logs = folder.resolve("logs").toFile().listFiles();
			if (logs != null)
				for (File file : logs)
					if (Files.readString(file.toPath()).contains("Module [com.privavik.pulse.installer.dash.ui.module.RunBlockingModule] returned NEXT"))
						consoleLog = file.toPath();
		}
		for (ProcessHandle started : ProcessHandle.allProcesses().toArray(ProcessHandle[]::new))
			if (started.info().commandLine().orElse("").contains(folder.resolve("plugins").toString()))
				started.destroy();
		assertTrue(consoleLog != null, "the installed console ran its blocking module");

		String uninstalled = exec("uninstaller.log", folder.resolve("Uninstaller/one-uninstall").toString());
		assertTrue(uninstalled.contains("Running [admintool.rcp.remove.login.item]"), uninstalled);
		assertFalse(Files.exists(entry), uninstalled);
	}

	/** Waits for the line in the installer's log, then presses Return in its window. */
	private static void xdotool(String window, String line, Path log) throws Exception {
		for (int i = 0; i < 600 && !Files.readString(log).contains(line); i++)
			Thread.sleep(100);
		assertTrue(Files.readString(log).contains(line), Files.readString(log));
		Thread.sleep(1000);
		String id = new String(new ProcessBuilder("xdotool", "search", "--sync", "--name", window).start().getInputStream()
				.readAllBytes(), "UTF-8").trim().split("\\s+")[0];
		Process key = new ProcessBuilder("xdotool", "key", "--window", id, "Return").start();
		assertTrue(key.waitFor(30, TimeUnit.SECONDS));
	}
}
