/*
 * Installs the admin RCP tool from the installer data source into the install folder. It first
 * records undo information for any earlier install. It then copies the JRE (on win32 only) and the
 * installer contents, and unpacks the tool archive: tar.gz on macosx and linux, zip elsewhere.
 * After that it rewrites the launcher ini, records the install path and version, syncs shortcuts
 * and configures the uninstaller. Last, it patches Info.plist on macosx and writes a disabled
 * autostart file. runWithErrorHandling drives these steps in that order, and each private helper
 * handles one file, archive or icon using the contexts fetched from the context provider.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutType;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.model.MInstallerInstance;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.copybundled.ProgressReportingInputStream;
import com.privavik.pulse.installer.processor.offline.perform.JREConfiguration;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse2.common.util.ProcessMonitor;
import com.privavik.pulse2.common.util.SafeFileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.TarEntry;
import org.eclipse.equinox.internal.p2.core.helpers.TarException;
import org.eclipse.equinox.internal.p2.core.helpers.TarInputStream;

/**
 * The contexts and key classes declared here are the ones the run method and its helpers fetch
 * through getContextProvider() and read with config.get.
 */
@ContextConsumer(value = { IInstallerDataSourceContext.class, IDeliveryAdminToolContext.class, IConfigurationContext.class,
		IUndoInstallContext.class, IInstallerWarningContext.class, IInstallerInstanceContext.class })
@ConfigurationConsumer({ DeliveryAdminToolKeys.class, DeliveryAdminRCPToolKeys.class })
public class DeliveryInstallAdminRCPToolProcessor extends ProcessorWithFatalErrorHandling {

	// Returns false for every status, without reading the status or the error context.
	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext) {
		return false;
	}

	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception {
		// Cancellation is checked before any file or undo entry is touched, so a cancelled run
		// returns a break result and leaves the disk as it was.
		if (monitor.isCanceled()) {
			return SequenceResult.createBreak();
		}

		// Computed once for the bundle layout and the shortcut placement; later platform branches
		// call Platform.getOS() again, which gives the same string.
		final boolean isMac = "macosx".equals(Platform.getOS());

		// Each step below takes its share of progress through sub.newChild(n) rather than
		// reporting to the caller's monitor directly.
		SubMonitor sub = SubMonitor.convert(monitor, 85);

		IDeliveryAdminToolContext adminContext = getContextProvider().getContext(IDeliveryAdminToolContext.class);
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);

		File installFolder = adminContext.getInstallFolder();
		File rootExecutableFolder = installFolder;
		// On macosx the executables live inside the bundle, for example /Applications/Tool.app
		// becomes /Applications/Tool.app/Contents/AdminTool; other platforms use the install
		// folder itself.
		if (isMac) {
			rootExecutableFolder = new File(rootExecutableFolder, "Contents/AdminTool");
		}
		String toolExeName = config.get(DeliveryAdminToolKeys.ADMIN_TOOL_EXE_NAME);
		File toolIniFile = new File(rootExecutableFolder, toolExeName + ".ini");
		// Only win32 gets a suffix: the name "admintool" gives admintool.exe there and plain
		// admintool elsewhere, while the ini is always admintool.ini next to it.
		File toolExeFile = new File(rootExecutableFolder, toolExeName + ("win32".equals(Platform.getOS()) ? ".exe" : ""));

		IUndoInstallContext undoContext = getContextProvider().getContext(IUndoInstallContext.class);
		
		// backup any previous installation
		if (! rootExecutableFolder.exists()) {
			// A folder that did not exist before is deleted whole on undo; for an existing folder
			// only the plugins folder and the ini file are registered for restore, and no other
			// files in it are.
			undoContext.addFileToDelete(rootExecutableFolder);
		} else {
			File pluginsFolder = new File(rootExecutableFolder, "plugins");
			if (pluginsFolder.exists()) {
				undoContext.addDirectoryToRestore(pluginsFolder, sub.newChild(1));
			}
			if (toolIniFile.exists()) {
				undoContext.addFileToRestore(toolIniFile);
			}
		}

		IInstallerDataSourceContext dataSource = getContextProvider().getContext(IInstallerDataSourceContext.class);
		
		// copy JRE
		if ("win32".equals(Platform.getOS())) {
			InstallLog.copy().log(Level.INFO, "Trying to copy the jre");
			// The parent of the exe is rootExecutableFolder on win32, so this is the same jre
			// folder later held in jreTargetDir.
			File jreInstallTarget = new File(toolExeFile.getParentFile(), "jre"); 

			// create the target directory
			jreInstallTarget.mkdirs();
			
			IStatus status = dataSource.copyJRE(jreInstallTarget, sub.newChild(49));
			// A failed JRE copy is only logged as a warning and the install goes on, unlike the
			// installer contents copy below, whose error aborts the run.
			if (status.matches(IStatus.ERROR)) {
				InstallLog.copy().log(Level.WARNING, status.getMessage());
			}
		}
		

		// copy installer files
		IStatus result = dataSource.copyUninstallerInstallerContents(rootExecutableFolder, sub.newChild(60));
		// An ERROR result is rethrown as a CoreException, so nothing after this point runs.
		if (result.matches(IStatus.ERROR)) {
			throw new CoreException(result);
		}
		
		// Passed to both shortcuts as the bundled JRE directory on every platform, although this
		// method copies a JRE only on win32.
		File jreTargetDir = new File(rootExecutableFolder, "jre");
		
		if ("macosx".equals(Platform.getOS())) {
			// mark the bundled JRE files as executable
			configureOSXJRE(rootExecutableFolder);
		}
		
		
		// Second cancellation check, after the copies but before the tool archive is unpacked.
		if (monitor.isCanceled()) {
			return SequenceResult.createBreak();
		}

		// get the source, install it to the given location
		NamedInputStream rcpInput = config.get(DeliveryAdminRCPToolKeys.ADMIN_TOOL_RCP_SOURCE);
		// Without an archive source the run stops with a CoreException carrying WARNING severity.
		if (rcpInput == null) {
			throw new CoreException(new Status(IStatus.WARNING, "com.privavik.pulse.installer.admintool.delivery",
					"Unable to prepare tool as it's settings are not available from the data source"));
		}
		IProgressMonitor toolMonitor = sub.newChild(20);
		// The child monitor's total work is the archive length in bytes, cast to int, and the
		// wrapping stream is given this monitor.
		toolMonitor.beginTask("", (int) rcpInput.getLength());
		if ("macosx".equals(Platform.getOS()) || "linux".equals(Platform.getOS())) {
            // Both branches unpack into the exe's parent folder, which is rootExecutableFolder;
            // the ini rewrite that follows expects the archive to have provided the ini file.
            processTGZStream(new ProgressReportingInputStream(rcpInput, toolMonitor, 1), toolExeFile.getParentFile());
		} else {
            processZipStream(new ProgressReportingInputStream(rcpInput, toolMonitor, 1), toolExeFile.getParentFile());
		}

		// modify launchers and other settings where necessary
		updateLauncherIniSettings(toolIniFile);

		// mark the installation location
		String toolID = adminContext.getAdminToolID();
		// A non-empty qualifier is appended after a dot, for example ID admintool with qualifier
		// beta gives admintool.beta; a null or empty qualifier leaves the ID unchanged.
		if (adminContext.getToolIDQualifier() != null && adminContext.getToolIDQualifier().length() > 0) {
			toolID += "." + adminContext.getToolIDQualifier();
		}

		// The registry maps the qualified ID to installFolder, which on macosx is the bundle root
		// and not Contents/AdminTool.
		DeliveryCenterRegistry.getInstance().setInstallationPath(toolID, installFolder);

		// add version
		{
			// version.txt sits in installFolder and is overwritten on every run; the writer is
			// closed in the finally block even when the write fails.
			FileWriter versionFile = new FileWriter(new File(installFolder, "version.txt"));
			try {
				versionFile.write(config.get(DeliveryAdminToolKeys.ADMIN_TOOL_INTERNAL_VERSION).toCharArray());
			} finally {
				versionFile.close();
			}
		}

		// configuration
		File configFolder = new File(rootExecutableFolder, "configuration/com.privavik.deliverycenter.install.meta");

		// setup shortcuts
		ShortcutServices.setConfigurationDirectory(configFolder);
		List<ShortcutDefinition> shortcuts = new ArrayList<ShortcutDefinition>();
		{
			// Primary shortcut for the tool itself; its executable path is the bare tool name,
			// which is resolved against the install dir set below.
			ShortcutDefinition shortcut = new ShortcutDefinition();
			shortcut.setBlueprintId(adminContext.getAdminToolID()); 
			// The same bytes are written to a checksum-named icon file under configFolder and also
			// stored on the shortcut as raw bytes.
			final byte[] iconBytes = getIconBytes();
			File brandedIconFile = createIcon(iconBytes, configFolder);
			shortcut.setBrandedIconFile(brandedIconFile);
			shortcut.setDescription(config.get(DeliveryAdminToolKeys.SHORTCUT_DESCRIPTION));
			shortcut.setExecutablePath(toolExeName);
			shortcut.setGroup(config.get(DeliveryAdminToolKeys.SHORTCUT_GROUP));
			shortcut.setIconBytes(iconBytes);
			shortcut.setIconPropLastModified(new Date());
			shortcut.setInstallDir(rootExecutableFolder);
			shortcut.setName(config.get(DeliveryAdminToolKeys.SHORTCUT_TITLE));
			if (isMac) {
				// On macosx the shortcut is forced into the install folder, and the autostart path
				// written at the end relies on this.
				shortcut.setOverriddenShortcutLocation(installFolder);
			}
			shortcut.setBundleJREDir(jreTargetDir.getAbsolutePath());
			shortcut.setProfileId(adminContext.getAdminToolID());
			shortcut.setType(ShortcutType.PRIMARY);
			shortcuts.add(shortcut);
		}

		// uninstall shortcut
		ShortcutDefinition uninstaller = getUninstallerShortcut(new Date(), config, rootExecutableFolder, isMac); 
		// The uninstaller gets its own platform icon, written to configFolder the same way as the
		// primary icon.
		final byte[] uninstallIconBytes = getUninstallIconBytes();
		uninstaller.setBlueprintId(adminContext.getAdminToolID());
		uninstaller.setIconBytes(uninstallIconBytes);
		File brandedIconFile = createIcon(uninstallIconBytes, configFolder);
		uninstaller.setBrandedIconFile(brandedIconFile);
		uninstaller.setBundleJREDir(jreTargetDir.getAbsolutePath());
		
		// The uninstaller shortcut is synced only off win32; on win32 it is still handed to
		// ConfigureAdminRCPUninstaller below.
		if (!"win32".equals(Platform.getOS())) {
			shortcuts.add(uninstaller);
		}
		
		try{
			// A failure to sync shortcuts is logged as a warning and does not stop the install.
			ShortcutServices.getDefault().syncShortcuts(adminContext.getAdminToolID(), shortcuts, null);
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to setup shortcuts", e);
		}
		
		
		IInstallerWarningContext warningContext = getContextProvider().getContext(IInstallerWarningContext.class);
		MInstallerInstance installerInstance = getContextProvider().getContext(IInstallerInstanceContext.class).getInstallerInstance();
		// Configures the uninstaller from the uninstaller shortcut and the shared contexts, with a
		// two-unit progress share.
		new ConfigureAdminRCPUninstaller(
				new JREConfiguration(),
				uninstaller, 
				dataSource, 
				undoContext, 
				config,
				getContextProvider().getContext(IDeliveryAdminToolContext.class), 
				warningContext, 
				installerInstance,
				"Can not configure uninstaller")
					.work(sub.newChild(2));

		if ("macosx".equals(Platform.getOS())) {
			if ((config.get(DeliveryAdminRCPToolKeys.ADMIN_TOOL_RCP_APP_BUNDLE_ID) != null)) {
				// The ini sits in Contents/AdminTool, so two parents up is the bundle's Contents
				// folder, where Info.plist lives.
				File contentsFolder = toolIniFile.getParentFile().getParentFile();
				File infoPlistFile = new File(contentsFolder, "Info.plist");
				if (infoPlistFile.exists()) {
					// Patched only when a bundle ID is configured and the plist exists; the
					// returned status is not examined.
					updateInfoPlist(infoPlistFile, config.get(DeliveryAdminRCPToolKeys.ADMIN_TOOL_RCP_APP_BUNDLE_ID));
				}
			}
		}

		// add autostart option (disabled by default)
		File configurationFolder = new File(rootExecutableFolder, "configuration/com.privavik.deliverycenter.autostart");
		// The autostart flag file lives under the executable folder's configuration tree and is
		// created each run with autostart set to false.
		configurationFolder.mkdirs();
		File autostartFile = new File(configurationFolder, "autostart");
		Properties properties = new Properties();
		OutputStream autostartFileOS = new FileOutputStream(autostartFile); 
		try {
			properties.put("com.privavik.deliverycenter.autostart", "false");
			// On macosx the path is the install folder; elsewhere it is the exe there, for example
			// /opt/tool with name admintool on linux gives /opt/tool/admintool.
			properties.put("com.privavik.deliverycenter.autostart.path", 
					// since on Mac we force the shortcut to be placed in the installation folder:
					"macosx".equals(Platform.getOS()) ? installFolder.getAbsolutePath() : new File(installFolder, toolExeName + ("win32".equals(Platform.getOS()) ? ".exe" : "")).getAbsolutePath());
			// Properties.store writes the given comment, a timestamp comment, then the escaped
			// key=value lines.
			properties.store(autostartFileOS, "Privavik, SDC");
		} finally {
			autostartFileOS.close();
		}
		
		return SequenceResult.createNext();
	}

	// For each listed JRE path that exists, runs /bin/chmod a+x in the file's own folder and waits
	// with a limit of 5000 per process; missing files are logged at INFO and skipped.
	private void configureOSXJRE(File rootExecutableFolder) throws IOException {

		Set<String> executableList = getMacJREExecutables(rootExecutableFolder);

		for (String executablePath : executableList) {
			File file = new File(executablePath);
			if (file.exists()) {
				ProcessMonitor.exec(file.getParentFile(), new String[] { "/bin/chmod", "a+x",
						file.getAbsolutePath() }).waitForTermination(5000);
			} else
				Logger.getLogger(this.getClass().getName())
						.log(Level.INFO, MessageFormat.format("can not find file to mark as executable {0}", file.getAbsolutePath()));
		}
	}

	// Builds a fixed list of absolute paths under rootExecutableFolder/jre covering bin, lib and
	// lib/server. Because it is a HashSet, the chmod order is not fixed and a path added twice is
	// kept once.
	private Set<String> getMacJREExecutables(File rootExecutableFolder) {

		Set<String> executableList = new HashSet<>();

		String basePath = rootExecutableFolder.getAbsolutePath();
		executableList.add(basePath + "/jre/bin/java");
		executableList.add(basePath + "/jre/bin/keytool");
		executableList.add(basePath + "/jre/bin/orbd");
		executableList.add(basePath + "/jre/bin/pack200");
		executableList.add(basePath + "/jre/bin/policytool");
		executableList.add(basePath + "/jre/bin/rmid");
		executableList.add(basePath + "/jre/bin/rmiregistry");
		executableList.add(basePath + "/jre/bin/servertool");
		executableList.add(basePath + "/jre/bin/tnameserv");
		executableList.add(basePath + "/jre/bin/unpack200");
		// LIB
		executableList.add(basePath + "/jre/lib/fxplugins.dylib");
		executableList.add(basePath + "/jre/lib/libAppleScriptEngine.dylib");
		executableList.add(basePath + "/jre/lib/libattach.dylib");
		executableList.add(basePath + "/jre/lib/libawt.dylib");
		executableList.add(basePath + "/jre/lib/libdcpr.dylib");
		executableList.add(basePath + "/jre/lib/libdecora-sse.dylib");
		executableList.add(basePath + "/jre/lib/libdt_socket.dylib");
		executableList.add(basePath + "/jre/lib/libfontmanager.dylib");
		executableList.add(basePath + "/jre/lib/libglass.dylib");
		executableList.add(basePath + "/jre/lib/libgstplugins-lite.dylib");
		executableList.add(basePath + "/jre/lib/libgstreamer-lite.dylib");
		executableList.add(basePath + "/jre/lib/libhprof.dylib");
		executableList.add(basePath + "/jre/lib/libinstrument.dylib");
		executableList.add(basePath + "/jre/lib/libj2gss.dylib");
		executableList.add(basePath + "/jre/lib/libj2pcsc.dylib");
		executableList.add(basePath + "/jre/lib/libj2pkcs11.dylib");
		executableList.add(basePath + "/jre/lib/libjaas_unix.dylib");
		executableList.add(basePath + "/jre/lib/libjava.dylib");
		executableList.add(basePath + "/jre/lib/libjava_crw_demo.dylib");
		executableList.add(basePath + "/jre/lib/libjavafx-font.dylib");
		executableList.add(basePath + "/jre/lib/libjavafx-iio.dylib");
		executableList.add(basePath + "/jre/lib/libjawt.dylib");
		executableList.add(basePath + "/jre/lib/libjdwp.dylib");
		executableList.add(basePath + "/jre/lib/libjfr.dylib");
		executableList.add(basePath + "/jre/lib/libjfxmedia.dylib");
		executableList.add(basePath + "/jre/lib/libjfxwebkit.dylib");
		executableList.add(basePath + "/jre/lib/libjpeg.dylib");
		executableList.add(basePath + "/jre/lib/libjsdt.dylib");
		executableList.add(basePath + "/jre/lib/libjsig.dylib");
		executableList.add(basePath + "/jre/lib/libjsound.dylib");
		executableList.add(basePath + "/jre/lib/libkcms.dylib");
		executableList.add(basePath + "/jre/lib/libmlib_image.dylib");
		executableList.add(basePath + "/jre/lib/libnet.dylib");
		executableList.add(basePath + "/jre/lib/libnio.dylib");
		executableList.add(basePath + "/jre/lib/libmanagement.dylib");
		executableList.add(basePath + "/jre/lib/libnpt.dylib");
		executableList.add(basePath + "/jre/lib/libosx.dylib");
		executableList.add(basePath + "/jre/lib/libosxapp.dylib");
		executableList.add(basePath + "/jre/lib/libosxkrb5.dylib");
		executableList.add(basePath + "/jre/lib/libosxui.dylib");
		executableList.add(basePath + "/jre/lib/libprism-es2.dylib");
		executableList.add(basePath + "/jre/lib/libsaproc.dylib");
		executableList.add(basePath + "/jre/lib/libsplashscreen.dylib");
		executableList.add(basePath + "/jre/lib/libsunec.dylib");
		executableList.add(basePath + "/jre/lib/libt2k.dylib");
		executableList.add(basePath + "/jre/lib/libprism-es2.dylib");
		executableList.add(basePath + "/jre/lib/libunpack.dylib");
		executableList.add(basePath + "/jre/lib/libverify.dylib");
		executableList.add(basePath + "/jre/lib/libzip.dylib");
		// LIB/SERVER
		executableList.add(basePath + "/jre/lib/server/libjvm.dylib");
		executableList.add(basePath + "/jre/lib/server/libjsig.dylib");
		return executableList;
	}

	

	/**
	 * Adds a CFBundleIdentifier entry with the given bundle id before the closing dict tag of the Info.plist file.
	 */
	private IStatus updateInfoPlist(File infoPlistFile, String bundleId) {
		// The patched content goes to a sibling file ending in .new, which replaces the original
		// only after both streams are closed.
		File dest = new File(infoPlistFile.getAbsolutePath() + ".new");
		try {
			BufferedInputStream store = new BufferedInputStream(new FileInputStream(infoPlistFile));
			// mark lets the first five bytes be read to sniff an encoding marker and then reset,
			// so the reader still sees the whole file.
			store.mark(100); 
			byte[] b = new byte[5]; 
			int n = store.read(b);
			store.reset();
			String encoding = null;
			// A leading #ansi selects ISO-8859-1 and a leading #utf8 selects UTF-8; with neither,
			// the reader below uses the platform default charset.
			if ("#ansi".equals(new String(b, 0, n, "ISO-8859-1"))) {
				encoding = "ISO-8859-1";
			} else if ("#utf8".equals(new String(b, 0, n, "UTF-8"))) {
				encoding = "UTF-8";
			}
			BufferedReader reader;
			if (encoding == null) {
				reader = new BufferedReader(new InputStreamReader(store));
			} else {
				reader = new BufferedReader(new InputStreamReader(store, encoding));
			}
			
			try {
				PrintWriter printer = new PrintWriter(dest, "ISO-8859-1");
				try {
					// always write setting as ANSI
					String line;
					while ((line = reader.readLine()) != null) {
						// Lines are trimmed and blank lines dropped, so the rewritten plist loses
						// its indentation and empty lines.
						line = line.trim();
						if (line.length() == 0) {
							continue;
						}
						// The key is printed before each line that is exactly </dict>, so every
						// such line gets its own CFBundleIdentifier entry.
						if (line.equals("</dict>")) {
							printer.println("<key>CFBundleIdentifier</key><string>" + bundleId + "</string>");
						}
						printer.println(line);
					}
				} finally {
					printer.close();
				}
			} finally {
				reader.close();
			}
			// The original is deleted before the rename so that the .new file can take its name.
			infoPlistFile.delete();
			SafeFileUtil.safeRename(dest, infoPlistFile);
		} catch (IOException e) {
			// Any read or write failure is reported as an ERROR status instead of being thrown.
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", "Error reading " + infoPlistFile.getAbsolutePath(), e);
		}
		return Status.OK_STATUS;
	}
	
	
	/**
	 * Rewrites the executable.ini file with an encoding header, adding the small fonts setting on Mac and the
	 * overridden user.home when set.
	 */
	private IStatus updateLauncherIniSettings(File executableIniFile) {
		
		InstallLog.io().log(Level.INFO, "Updating executable.ini file at: " + executableIniFile);
		
		// A missing ini yields an ERROR status and nothing is written.
		if (!executableIniFile.exists()) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", executableIniFile.getAbsolutePath() + " does not exist.");
		}

		File dest = new File(executableIniFile.getAbsolutePath() + ".new");
		try {
			BufferedInputStream store = new BufferedInputStream(new FileInputStream(executableIniFile));
			store.mark(100); 
			byte[] b = new byte[5]; 
			int n = store.read(b);
			store.reset();
			String encoding = null;
			if ("#ansi".equals(new String(b, 0, n, "ISO-8859-1"))) {
				encoding = "ISO-8859-1";
			} else if ("#utf8".equals(new String(b, 0, n, "UTF-8"))) {
				encoding = "UTF-8";
			}
			BufferedReader reader;
			if (encoding == null) {
				reader = new BufferedReader(new InputStreamReader(store));
			} else {
				reader = new BufferedReader(new InputStreamReader(store, encoding));
			}
			
			try {
				PrintWriter printer;
				// The header written here is the same marker the sniff above looks for, so the
				// next rewrite reads the file in the encoding it was written in.
				if ("win32".equals(Platform.getOS())) {
					// we write windows files in UTF-8
					printer = new PrintWriter(dest, "UTF-8");
					printer.println("#utf8 (do not remove)");
				} else {
					// always write setting as ANSI
					printer = new PrintWriter(dest, "ISO-8859-1");
					printer.println("#ansi (do not remove)");
				}
				try {
					String line;
					boolean isMac = "macosx".equals(Platform.getOS());
					// Tracks whether a -vmargs line exists, so the additions below print one only
					// when the file had none.
					boolean vmargsFound = false;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() == 0) {
							continue;
						}
						if (line.equals("-vmargs")) {
							vmargsFound = true;
						}
						// When the small fonts option is already present, the flag is cleared so
						// the option is not appended a second time.
						if (line.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts")) {
							isMac = false;
						}
						printer.println(line);
					}

					// JVM settings need a preceding "-vmargs" line
					if (isMac) {
						if (!vmargsFound) {
							printer.println("-vmargs");
							vmargsFound = true;
						}
						
						// add the small fonts setting if not specified yet
						line = "-Dorg.eclipse.swt.internal.carbon.smallFonts";
						printer.println(line);
					}
					// add extra settings if the system user.home has been
					// overriden
					if (System.getProperty("com.privavik.override.user.home") != null) {
						if (!vmargsFound) {
							printer.println("-vmargs");
							vmargsFound = true;
						}
						line = "-Duser.home=" + System.getProperty("com.privavik.override.user.home");
						printer.println(line);
					}
				} finally {
					printer.close();
				}
			} finally {
				reader.close();
			}
			// The original is removed first and the .new file renamed into its place.
			executableIniFile.delete();
			SafeFileUtil.safeRename(dest, executableIniFile);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse.installer.admintool.delivery", "Error reading " + executableIniFile.getAbsolutePath(), e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * @return the uninstaller shortcut definition, or null if it could not be created
	 */
	private ShortcutDefinition getUninstallerShortcut(Date sdf, IConfigurationContext config, File rootExecutableFolder, boolean isMac) throws CoreException {

		// The whole build is inside a try block: any exception is logged as SEVERE and null is
		// returned instead of a shortcut.
		try{
			File installFolder = getContextProvider().getContext(IDeliveryAdminToolContext.class).getInstallFolder();
			File uninstallLauncher = new File(installFolder, "Uninstaller");
			String title = config.get(DeliveryAdminToolKeys.SHORTCUT_TITLE) + " Uninstaller";
			// The title gets an " Uninstaller" suffix except on win32, where it is the bare
			// shortcut title.
			if ("win32".equals(Platform.getOS())) {
				title = config.get(DeliveryAdminToolKeys.SHORTCUT_TITLE);
			}
			// A title starting with SDC loses its first four characters, for example "SDC Agent
			// Uninstaller" becomes "Agent Uninstaller".
			if (title.startsWith("SDC")) {
				title = title.substring(4);
			}
			
			ShortcutDefinition shortcut = new ShortcutDefinition();
			
			shortcut.setBrandedIconFile(null);
			shortcut.setDescription("SDC Signing Agent Uninstaller");
			IPath basePath = new Path(installFolder.getAbsolutePath());
			IPath executablePath = new Path((new File(uninstallLauncher, "one-uninstall")).getAbsolutePath());
			// The launcher installFolder/Uninstaller/one-uninstall is stored relative to
			// installFolder, giving Uninstaller/one-uninstall with the OS separator.
			shortcut.setExecutablePath(executablePath.makeRelativeTo(basePath).toOSString());
			shortcut.setGroup(config.get(DeliveryAdminToolKeys.SHORTCUT_GROUP));
			shortcut.setIconBytes(null);
			shortcut.setIconPropLastModified(sdf);
			shortcut.setInstallDir(installFolder);
			shortcut.setName(title);
			if ("macosx".equals(Platform.getOS())) {
				String shortcutLocation;
				// Inside a .app install folder the uninstaller is placed beside the bundle, for
				// example /Applications/Tool.app with title Tool Uninstaller gives
				// /Applications/Tool Uninstaller.app; otherwise it goes inside the folder.
				if (installFolder.getName().endsWith(".app")) {
					shortcutLocation = installFolder.getParentFile().getAbsolutePath() + "/" + title + ".app";
				} else {
					shortcutLocation = installFolder.getAbsolutePath() + "/" + title + ".app";
				}
				File overriddenFile = new Path(shortcutLocation).toFile();
				shortcut.setOverriddenShortcutLocation(overriddenFile);
			}
			shortcut.setProfileId(getContextProvider().getContext(IDeliveryAdminToolContext.class).getAdminToolID());
			// Marked as a secondary shortcut, with uninstall arguments turned off.
			shortcut.setType(ShortcutType.SECONDARY);
			shortcut.setUninstallNeedArgs(false);
			return shortcut;
		} catch (Exception e) {
			InstallLog.sequence().log(Level.SEVERE, "An error occured while creating the uninstaller shortcut icon", e);
			return null;
		}
	}

	// Unpacks a gzip-compressed tar stream entry by entry into executableFolder, applying each
	// entry's permission bits with chmod.
	protected void processTGZStream(InputStream inputStream, File executableFolder) throws TarException, IOException, FileNotFoundException {
		TarInputStream tarInput = new TarInputStream(new GZIPInputStream(inputStream));
		try {
			// read by chunks, 1MB at a time
			byte buffer[] = new byte[1024 * 1024];
			TarEntry entry;
			while ((entry = tarInput.getNextEntry()) != null) {
				String name = entry.getName();
				int position = name.indexOf('/');
				// The first path component is dropped, so tool/plugins/a.jar becomes plugins/a.jar
				// and tool/ becomes an empty name; a name with no slash is kept whole.
				name = name.substring(position + 1);
				// Keeps the low twelve mode bits and renders them in octal, for example mode
				// 0100755 gives 755.
				String permissions = Long.toString(entry.getMode() & 0xfff, 8);

				// Resolved before the directory check, so directory entries are also checked to
				// stay inside executableFolder.
				File entryFile = resolveEntryFile(executableFolder, name);
				// An empty name (the stripped top folder) or a trailing slash marks a directory,
				// which is only created.
				if (name.length() == 0 || name.endsWith("/")) {
					entryFile.mkdirs();
					continue;
				}
				entryFile.getParentFile().mkdirs();
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(entryFile));
				try {
					int n = 0;
					// Reads the current entry's bytes until -1 through the shared 1 MB buffer.
					while ((n = tarInput.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
					}
				} finally {
					fos.close();
				}
				// chmod is started through Runtime.exec without waiting for it; a failure to start
				// it is logged as a warning and the next entry is processed.
				if (entryFile.exists() && permissions != null) {
					try {
						Runtime.getRuntime().exec(new String[] { "chmod", permissions, entryFile.getAbsolutePath() });
					} catch (Exception e) {
						InstallLog.sequence().log(Level.WARNING, "Unable to set file permissions to file");
					}
				}
			}
		} finally {
			tarInput.close();
		}
	}

	// Unpacks a zip stream into executableFolder. Entry names are used as they are, without the
	// first-component stripping done for tar, and no permissions are set.
	protected void processZipStream(InputStream inputStream, File executableFolder) throws FileNotFoundException, IOException {
		ZipInputStream zipInput = new ZipInputStream(inputStream);
		try {
			// read by chunks, 1MB at a time
			byte buffer[] = new byte[1024 * 1024];
			ZipEntry entry;
			while ((entry = zipInput.getNextEntry()) != null) {
				// Directory entries are skipped; folders are created from each file's parent
				// instead.
				if (entry.isDirectory()) {
					continue;
				}

				File entryFile = resolveEntryFile(executableFolder, entry.getName());
				entryFile.getParentFile().mkdirs();
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(entryFile));
				try {
					int n = 0;
					while ((n = zipInput.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
					}
				} finally {
					fos.close();
				}
				// Closing the entry moves the stream to the next entry's start.
				zipInput.closeEntry();
			}
		} finally {
			zipInput.close();
		}
	}
	
	// Returns the entry's file under baseFolder, or throws an IOException when the canonical path
	// falls outside it.
	private static File resolveEntryFile(File baseFolder, String entryName) throws IOException {
		File entryFile = new File(baseFolder, entryName);
		String basePath = baseFolder.getCanonicalPath();
		String entryPath = entryFile.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The separator-terminated prefix stops a sibling such as /opt/tool2 from passing for
		// /opt/tool; an entry like ../etc/x under /opt/tool resolves to /opt/etc/x and aborts the
		// extraction.
		if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
			throw new IOException("Archive entry is outside of the target folder: " + entryName);
		}
		return entryFile;
	}

	// Callers pass configFolder as the target folder, which is created if absent. The file name is
	// the icon checksum plus a platform extension: .ico on Windows, .xpm on Linux, .icns on
	// macosx.
	private File createIcon(byte[] iconBytes, File installFolder) throws IOException {
		if (!installFolder.exists()) {
			installFolder.mkdirs();
		}
		File file = null;
		String iconFileName = null;
		if(iconBytes!=null && getPlatformString().equals("windows")){ //$NON-NLS-1$
			iconFileName=getIconChecksum(iconBytes)+".ico"; //$NON-NLS-1$
		}else if(iconBytes!=null && getPlatformString().equals("linux")){ //$NON-NLS-1$
			iconFileName=getIconChecksum(iconBytes)+".xpm"; //$NON-NLS-1$
		}else if(iconBytes!=null && getPlatformString().equals("macosx")){ //$NON-NLS-1$
			iconFileName=getIconChecksum(iconBytes)+".icns"; //$NON-NLS-1$
		}

		//now we have file
		file = new File(installFolder, iconFileName);
		//now lets check if its there
		if(!file.exists()){
			file.createNewFile();
		}else{
			//now if we are here we will just delete file
			file.delete();
			file.createNewFile();
		}

		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(iconBytes);
		} finally {
			fos.close();
		}
		return file;
	}

	// Maps Platform.getOS() to windows, macosx or linux, and returns null for any other OS.
	private String getPlatformString(){
		String pltString=Platform.getOS();
		if(pltString.equals("win32")){ //$NON-NLS-1$
			return "windows"; //$NON-NLS-1$
		}else if(pltString.equals("macosx")){ //$NON-NLS-1$
			return "macosx"; //$NON-NLS-1$
		}else if(pltString.equals("linux")){ //$NON-NLS-1$
			return "linux"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Gets the icon file checksum using CRC32 value together with its file length. 
	 * @param iconFileBytes
	 * @return checksum
	 */
	private String getIconChecksum(byte[] iconFileBytes){
		// The checksum is the CRC32 value in decimal, a dash, and the byte count; a CRC of 123456
		// over 2048 bytes gives 123456-2048.
		String checksum = null;
		CRC32 crc32 = new CRC32();
		crc32.update(iconFileBytes);
		checksum = crc32.getValue() + "-" + iconFileBytes.length; //$NON-NLS-1$
		return checksum;
	}


	/**
	 * Reads the shortcut icon for the current platform.
	 */
	private byte[] getIconBytes() throws Exception{
		// macosx and linux get their own keys; every other OS falls back to the Windows icon key.
		ImageKey imageKey=null;
		if("macosx".equals(Platform.getOS())){ //$NON-NLS-1$
			imageKey=DeliveryAdminToolKeys.SHORTCUT_ICON_MAC;
		}else if("linux".equals(Platform.getOS())){ //$NON-NLS-1$
			imageKey=DeliveryAdminToolKeys.SHORTCUT_ICON_LINUX;
		}else{
			imageKey=DeliveryAdminToolKeys.SHORTCUT_ICON_WINDOWS;
		}
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
		NamedInputStream iconSource = config.get(imageKey);
		try {
			// The buffer is sized from the stream's reported length cast to int, and readFully
			// throws EOFException if fewer bytes arrive.
			byte[] bytes = new byte[(int) iconSource.getLength()];
			DataInputStream dis = new DataInputStream(iconSource);
			dis.readFully(bytes);
			return bytes;
		} finally {
			// The source stream is closed in every case, including when reading fails.
			iconSource.close();
		}
	}
	
	private byte[] getUninstallIconBytes() throws Exception{
		// Same lookup as getIconBytes, but with the uninstall icon keys, again defaulting to the
		// Windows key.
		ImageKey imageKey=null;
		if("macosx".equals(Platform.getOS())){ //$NON-NLS-1$
			imageKey=DeliveryAdminToolKeys.SHORTCUT_UNINSTALL_ICON_MAC;
		}else if("linux".equals(Platform.getOS())){ //$NON-NLS-1$
			imageKey=DeliveryAdminToolKeys.SHORTCUT_UNINSTALL_ICON_LINUX;
		}else{
			imageKey=DeliveryAdminToolKeys.SHORTCUT_UNINSTALL_ICON_WINDOWS;
		}
		IConfigurationContext config = getContextProvider().getContext(IConfigurationContext.class);
		NamedInputStream iconSource = config.get(imageKey);
		try {
			// Reads exactly the reported length, and the finally block below closes the source
			// whether or not the read succeeds.
			byte[] bytes = new byte[(int) iconSource.getLength()];
			DataInputStream dis = new DataInputStream(iconSource);
			dis.readFully(bytes);
			return bytes;
		} finally {
			iconSource.close();
		}
	}
	
}
