/*
 * Prepares the admin tool's uninstaller in a target folder. processUninstallerConfiguration
 * extracts a platform-specific zip from the installer data source, marks the extracted executable
 * as runnable outside Windows, copies the matching launcher ini to one-uninstall.ini, and then
 * rewrites that ini in place. The rewrite picks a read encoding from the ini's first bytes and
 * writes the file back in ISO-8859-1. The output starts with fixed options and gains a -vm entry
 * for a resolved JVM binary when a JRE is found, plus extra VM arguments. Data source, shortcut,
 * JRE configuration and instance are inherited fields; this class adds only constants.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.processor.offline.perform.JREConfiguration;
import com.privavik.pulse2.common.util.SafeFileUtil;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class ConfigureAdminRCPUninstaller extends
		ConfigureAdminConsoleUninstaller {

	private static final String JAVA = "java"; //$NON-NLS-1$
	
	private static final String JAVAW_EXE = "javaw.exe"; //$NON-NLS-1$

	/**
	 * Resolved against a bin directory, giving bin/client/jvm.dll or jre/bin/client/jvm.dll.
	 */
	private static final String WIN32_CLIENT_JVM_DLL = "client/jvm.dll"; //$NON-NLS-1$

	private static final String JAVA_BIN_DIR = "bin"; //$NON-NLS-1$

	/**
	 * Holds no state of its own; every argument is passed to the superclass, whose fields the
	 * processing below reads.
	 */
	public ConfigureAdminRCPUninstaller(JREConfiguration jreConfiguration,
			ShortcutDefinition uninstallerShortcut,
			IInstallerDataSourceContext installerDataSource,
			IUndoInstallContext undoInstallContext,
			IConfigurationContext configuration,
			IDeliveryAdminToolContext adminTool,
			IInstallerWarningContext installerWarningContext,
			MInstallerInstance installerInstance, String shortcutFlavor) {
		super(jreConfiguration, uninstallerShortcut, installerDataSource,
				undoInstallContext, configuration, adminTool,
				installerWarningContext, installerInstance, shortcutFlavor);
	}

	/**
	 * Returns the absolute path of the extracted uninstaller executable, or null when no entry
	 * name starts with one-uninstall. The executable must be extracted and the ini copied before
	 * updateLauncherIniSettings runs, because the rewrite fails with an ERROR status when the ini
	 * is missing.
	 */
	@Override
	protected String processUninstallerConfiguration(
			IProgressMonitor monitor, File targetLocation) throws Throwable {
		String exeDataLocation = getExeDataLocation();
		NamedInputStream is = installerDataSource.getData(exeDataLocation);
		if (is == null) {
			throw new IllegalArgumentException(
					"Unable to prepare uninstaller as it is not available from the data source");
		}
		ZipInputStream zis = new ZipInputStream(is);
		String uninstallerExecutableLocation = null;
		try {
			ZipEntry zipEntry = null;
			// One 16 KiB buffer is reused for every entry's copy.
			byte[] buffer = new byte[16 * 1024];
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					// directories are created on demand for their files
					continue;
				}
				String entryLocation = zipEntry.getName();
				File targetFile = new File(targetLocation, entryLocation);
				// Each entry is checked before anything is written, so a name such as ../x aborts
				// the whole extraction with an IOException instead of creating a file outside
				// targetLocation.
				if (!isInsideFolder(targetLocation, targetFile)) {
					throw new IOException(
							"Zip entry points outside of the target folder: "
									+ entryLocation);
				}
				// If several entries match, the last one wins for both the returned path and the
				// shortcut; the shortcut gets only the file name, not the full path.
				if (entryLocation.startsWith("one-uninstall")) { //$NON-NLS-1$
					uninstallerExecutableLocation = targetFile
							.getAbsolutePath();
					uninstallerShortcut
							.setExecutablePath(targetFile.getName());
				}
				// Needed because directory entries are skipped above, so parent folders exist only
				// if they are created here for each file.
				targetFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(targetFile);
				try {
					StreamServices.copy(zis, fos, buffer);
					zis.closeEntry();
				} finally {
					fos.close();
				}
				// Progress advances one unit per extracted file; directory entries add nothing.
				monitor.worked(1);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				zis.close();
			} catch (IOException e) {
				// ignore
			}
		}

		// chmod runs only when an executable was found, the OS is not Windows and /bin/chmod
		// exists; a failure is logged as a warning and does not stop the configuration.
		if (uninstallerExecutableLocation != null
				&& !"win32".equals(Platform.getOS())
				&& new File("/bin/chmod").exists()) {
			try {
				PlatformServices.getInstance().exec(
						targetLocation,
						new String[] { "/bin/chmod", "+x",
								uninstallerExecutableLocation });
			} catch (Exception e) {
				InstallLog.io().log(Level.WARNING,
						"Unable to change executable bit for uninstaller");
			}
		}

		String iniFileLocation = getIniFileLocation();
		File targetFile = new File(targetLocation, "one-uninstall.ini");

		// The ini name comes from getIniFileLocation, but the copy is always saved as
		// one-uninstall.ini. An ERROR status rethrows its own exception when it has one, otherwise
		// an IllegalArgumentException.
		IStatus status = installerDataSource.copyInstallerFile(
				iniFileLocation, targetFile, monitor);
		if (status.matches(IStatus.ERROR)) {
			if (status.getException() != null) {
				throw status.getException();
			} else {
				throw new IllegalArgumentException(
						"Error while process uninstall configuration");
			}
		}

		boolean isMacOS = "macosx".equals(Platform.getOS());
		// JRE lookup order: the configured JRE first, else a jre folder in the install folder
		// (under Contents/AdminTool on macOS). If neither exists, jreExecutable stays null and the
		// ini gets no -vm entry.
		File jre = jreConfiguration.getJre();
		if (jre == null) {
			File installFolder = adminTool.getInstallFolder();
			if (isMacOS) {
				installFolder = new File(installFolder, "Contents/AdminTool");
			}
			File jreDir = new File(installFolder, "jre");
			if (jreDir.exists()) {
				jre = jreDir;
			}
		}
		File jreExecutable = null;
		if (jre != null && jre.exists()) {
			//read binaries from the JRE
			jreExecutable = resolveJVMExecutable(jre);
		}
		status = updateLauncherIniSettings(targetFile, jreExecutable);

		if (status.matches(IStatus.ERROR)) {
			if (status.getException() != null) {
				throw status.getException();
			} else {
				throw new IllegalArgumentException(
						"Error while process uninstall configuration");
			}
		}

		return uninstallerExecutableLocation;
	}

	/**
	 * Picks the binary the launcher uses as its VM for this OS. The result is returned as an
	 * absolute file even when the fallback path does not exist.
	 */
	private File resolveJVMExecutable(File jreLocation) {
		File javaBinariesLocation = new File(jreLocation, JAVA_BIN_DIR);
		File nestedJavaBinariesLocation = new File(jreLocation, "jre/bin");
		
		File foundJavaLauncher = null;
		if ("win32".equals(Platform.getOS())) {
			File newJvmDllLocation = new File(javaBinariesLocation, WIN32_CLIENT_JVM_DLL);
			File newJvmDllNestedLocation = new File(nestedJavaBinariesLocation, WIN32_CLIENT_JVM_DLL);
			File nestedJavawExe = new File(nestedJavaBinariesLocation, JAVAW_EXE);
			if (!nestedJavawExe.exists()) {
				nestedJavawExe = new File(javaBinariesLocation, JAVAW_EXE);
			}
			// javaw.exe is taken when it exists and either jvm.dll path has a control character or
			// a character above U+00FF; for example, a JRE under a folder with Cyrillic letters
			// selects javaw.exe. Otherwise bin/client/jvm.dll is preferred, then
			// jre/bin/client/jvm.dll, and finally bin/javaw.exe.
			if (nestedJavawExe.exists() && (!isLatinChars(newJvmDllLocation.getAbsolutePath()) || !isLatinChars(newJvmDllNestedLocation.getAbsolutePath()))) {
				foundJavaLauncher = nestedJavawExe;
			} else if (newJvmDllLocation.exists()) {
				foundJavaLauncher = newJvmDllLocation;
			} else if (newJvmDllNestedLocation.exists()) {
				foundJavaLauncher = newJvmDllNestedLocation;
			} else {
				foundJavaLauncher = new File(javaBinariesLocation,
						JAVAW_EXE);
			}
		} else if ("macosx".equals(Platform.getOS())) {
			// On macOS the launcher library inside the JRE is used instead of an executable in
			// bin.
			foundJavaLauncher = new File(jreLocation, "lib/jli/libjli.dylib");
		} else {
			foundJavaLauncher = new File(javaBinariesLocation, JAVA);
		}
		return foundJavaLauncher.getAbsoluteFile();
	}
	
	/**
	 * Returns whether this string contains only latin characters
	 * 
	 * @param str
	 *            string to test
	 * @return true if no character is a control character or above U+00FF
	 */
	private static boolean isLatinChars(String str) {
		for (char ch : str.toCharArray()) {
			if (Character.isISOControl(ch)) {
				return false;
			}
			if (ch >= 256) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both paths are canonicalised, which resolves .. segments. The trailing separator stops a
	 * sibling such as /opt/app2/x from passing for folder /opt/app, since without it /opt/app2
	 * would start with /opt/app.
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Any non-x86 architecture on Linux or Windows gets the x86_64 binary; macOS has one binary.
	 * Other operating systems return null.
	 */
	private String getExeDataLocation() {
		if ("linux".equals(Platform.getOS())) { //$NON-NLS-1$
			if ("x86".equals(getUninstallerArch())) { //$NON-NLS-1$
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.x86_1.0.0"; //$NON-NLS-1$
			} else {
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.gtk.linux.x86_64_1.0.0"; //$NON-NLS-1$
			}
		} else if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.cocoa.macosx.x86_64_1.0.0"; //$NON-NLS-1$
		} else if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			if ("x86".equals(getUninstallerArch())) { //$NON-NLS-1$
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.win32.win32.x86_1.0.0"; //$NON-NLS-1$
			} else {
				return "uninstaller/binary/pulse.com.privavik.pulse.uninstaller.executable.win32.win32.x86_64_1.0.0"; //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * The prefix comes from a system property with a default. When single-architecture mode is
	 * set, the result is always prefix.ini; otherwise x86 on Linux or Windows gives prefix-32.ini,
	 * other architectures give prefix-64.ini, macOS gives prefix.ini, and other operating systems
	 * return null.
	 */
	private String getIniFileLocation() {
		String iniFilePrefix = System.getProperty(
				"oneinstall.executable.base.name", "pulse-one"); //$NON-NLS-1$ //$NON-NLS-2$
		if ("true".equals(System
				.getProperty("oneinstall.executable.single.architecture"))) {
			return iniFilePrefix + ".ini";
		}

		if ("linux".equals(Platform.getOS())) { //$NON-NLS-1$
			if ("x86".equals(getUninstallerArch())) { //$NON-NLS-1$
				return iniFilePrefix + "-32.ini"; //$NON-NLS-1$
			} else {
				return iniFilePrefix + "-64.ini"; //$NON-NLS-1$
			}
		} else if ("macosx".equals(Platform.getOS())) { //$NON-NLS-1$
			return iniFilePrefix + ".ini"; //$NON-NLS-1$
		} else if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			if ("x86".equals(getUninstallerArch())) { //$NON-NLS-1$
				return iniFilePrefix + "-32.ini"; //$NON-NLS-1$
			} else {
				return iniFilePrefix + "-64.ini"; //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * The bundled JRE's architecture takes precedence over the running OS architecture, so both
	 * the binary and the ini match the JRE that will run the uninstaller.
	 */
	private String getUninstallerArch() {
		return installerInstance.getBundledJreArch() != null ? installerInstance
				.getBundledJreArch() : Platform.getOSArch();
	}

	/**
	 * Reports failure through the returned status instead of throwing: a missing file or any
	 * IOException gives ERROR, otherwise OK_STATUS.
	 */
	private IStatus updateLauncherIniSettings(File iniFile,
			File jreExecutableLocation) {
		InstallLog.io().log(Level.INFO,
				"Updating one-uninstall.ini file at: " + iniFile);
		if (!iniFile.exists()) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.admintool.delivery",
					iniFile.getAbsolutePath() + " does not exist.");
		}

		File newFile = new File(iniFile.getAbsolutePath() + ".new"); //$NON-NLS-1$
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(iniFile));
			// The mark lets the first five bytes be re-read after the check, so the marker line is
			// still copied as ordinary text. On an empty file read returns -1, Math.max turns it
			// into 0, and the platform default encoding is used.
			bis.mark(100);
			byte[] marker = new byte[5];
			int read = Math.max(0, bis.read(marker));
			bis.reset();
			String inputEncoding = null;
			if ("#ansi".equals(new String(marker, 0, read, "ISO-8859-1"))) {
				inputEncoding = "ISO-8859-1";
			} else if ("#utf8".equals(new String(marker, 0, read, "UTF-8"))) {
				inputEncoding = "UTF-8";
			}
			BufferedReader input;
			if (inputEncoding == null) {
				input = new BufferedReader(new InputStreamReader(bis));
			} else {
				input = new BufferedReader(new InputStreamReader(bis,
						inputEncoding));
			}
			try {
				// Output is always ISO-8859-1 and begins with a #ansi line, so a later pass
				// through this method reads the file back as ISO-8859-1.
				PrintWriter output = new PrintWriter(newFile, "ISO-8859-1");
				output.println("#ansi (do not remove)");
				output.println("-noRegistryCache");
				try {
					boolean macOS = "macosx".equals(Platform.getOS());
					boolean vmFound = false;
					boolean vmargsFound = false;
					// Every non-blank line is trimmed and copied in order. When a JRE binary is
					// known, -vm and its path are written just before -vmargs, so they precede the
					// VM arguments.
					for (String line = null; (line = input.readLine()) != null;) {
						String text = line.trim();
						if (text.length() == 0) {
							continue;
						}
						if (text.equals("-vm")) {
							vmFound = true;
						}
						if (text.equals("-vmargs")) {
							if (jreExecutableLocation != null) {
								output.println("-vm");
								output.println(jreExecutableLocation
										.getAbsolutePath());
								vmFound = true;
							}
							vmargsFound = true;
						}
						// An existing smallFonts line turns off the macOS append below, so the
						// option is not added twice.
						if (text.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts")) {
							macOS = false;
						}
						output.println(text);
					}
					// With no -vm and no -vmargs in the input, the VM entry is added at the end
					// instead.
					if (!vmFound && jreExecutableLocation != null) {
						output.println("-vm");
						output.println(jreExecutableLocation.getAbsolutePath());
						vmFound = true;
					}
					// On macOS a -vmargs line is added first if none was seen, and vmargsFound is
					// set so the user.home step below does not add a second one.
					if (macOS) {
						if (!vmargsFound) {
							output.println("-vmargs");
							vmargsFound = true;
						}
						output.println("-Dorg.eclipse.swt.internal.carbon.smallFonts");
					}
					// When the override property is set, its value becomes -Duser.home; for
					// example, a value of /tmp/h is written as -Duser.home=/tmp/h after a -vmargs
					// line.
					String userHomePath = System
							.getProperty("com.privavik.override.user.home");
					if (userHomePath != null) {
						if (!vmargsFound) {
							output.println("-vmargs");
						}
						output.println("-Duser.home=" + userHomePath);
					}
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
			// The rewritten .new file replaces the original only after both streams are closed;
			// the original is deleted first, then the new file is renamed onto its name.
			iniFile.delete();
			SafeFileUtil.safeRename(newFile, iniFile);
		} catch (IOException e) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.admintool.delivery", "Error reading " + iniFile.getAbsolutePath(), e);
		}
		return Status.OK_STATUS;
	}
}
