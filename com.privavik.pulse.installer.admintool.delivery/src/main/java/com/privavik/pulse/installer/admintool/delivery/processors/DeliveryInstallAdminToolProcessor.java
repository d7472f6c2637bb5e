/*
 * Installs an administration tool into the folder chosen by the delivery context, driven by
 * runWithErrorHandling. It records undo data, copies a JRE on Windows, copies the tool contents,
 * unpacks the settings archive and copies the launcher ini and executable chosen for the OS and
 * architecture. It then rewrites the launcher ini and configuration/config.ini, registers the
 * install path, writes version.txt, syncs shortcuts, configures the uninstaller and writes proxy
 * settings. The helpers report problems as IStatus values, and the main method turns ERROR
 * statuses into CoreException. Order matters: each file must be copied before the helper that
 * rewrites it runs.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutType;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ContextOptionalConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IInstallerDataSourceContext;
import com.privavik.pulse.installer.context.base.IInstallerInstanceContext;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;
import com.privavik.pulse.installer.context.base.ISimpleNetworkSettingsContext;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.installer.processor.offline.copybundled.ProgressReportingInputStream;
import com.privavik.pulse.installer.processor.offline.perform.JREConfiguration;
import com.privavik.pulse.installer.runtime.DeliveryCenterRegistry;
import com.privavik.pulse2.common.util.ProcessMonitor;
import com.privavik.pulse2.common.util.SafeFileUtil;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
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

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

/**
 * The network settings context is only optional, so configureProxySettings must cope with getting
 * null for it; the other listed contexts are fetched in runWithErrorHandling without null checks.
 */
@ContextOptionalConsumer(ISimpleNetworkSettingsContext.class)
@ContextConsumer({ IInstallerDataSourceContext.class,
		IDeliveryAdminToolContext.class, IConfigurationContext.class,
		IUndoInstallContext.class, IInstallerWarningContext.class,
		IInstallerInstanceContext.class })
@ConfigurationConsumer(DeliveryAdminToolKeys.class)
public class DeliveryInstallAdminToolProcessor extends
		ProcessorWithFatalErrorHandling {

	// The same key names both the JVM system property read in setConfigIniProperties and the
	// property written into config.ini, so the launched tool sees the installer's value.
	private static final String USER_PREFIX = "com.privavik.pulse.delivery.user.prefix";

	// Reported as this processor's amount of work; runWithErrorHandling converts the monitor it
	// receives into 85 units of its own.
	@Override
	public int getTotalWork() {
		return 800;
	}

	// Returns a break result when cancellation is seen at any of its checkpoints and a next result
	// after the last step; every fatal problem leaves as an exception rather than as a result.
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception {
		if (monitor.isCanceled()) {
			return SequenceResult.createBreak();
		}

		// Computed once and used to move the tool inside the bundle, to place the primary shortcut
		// and to choose the uninstaller shortcut's handling.
		boolean isMac = Platform.OS_MACOSX.equals(Platform.getOS());
		
		SubMonitor subMonitor = SubMonitor.convert(monitor, 85);

		IDeliveryAdminToolContext context = getContextProvider()
				.getContext(IDeliveryAdminToolContext.class);
		IConfigurationContext config_context = getContextProvider()
				.getContext(IConfigurationContext.class);

		File installDir = context.getInstallFolder();
		// installDir stays the outer folder: it is used for the registry entry, version.txt and
		// the Mac shortcut location, while toolInstallDir receives the files.
		File toolInstallDir = installDir;
		if (isMac) {
			// the tool lives inside the application bundle on Mac
			toolInstallDir = new File(toolInstallDir, "Contents/AdminTool");
		}

		File settingsDir = new File(toolInstallDir, "settings");

		String exeName = config_context
				.get(DeliveryAdminToolKeys.ADMIN_TOOL_EXE_NAME);
		// Both names come from the configured base name; only win32 gets an ".exe" suffix, and the
		// ini name never gets one.
		File iniPath = new File(toolInstallDir, exeName + ".ini");
		File exePath = new File(toolInstallDir, exeName
				+ ("win32".equals(Platform.getOS()) ? ".exe" : ""));

		IUndoInstallContext undoContext = getContextProvider()
				.getContext(IUndoInstallContext.class);
		// The undo data must be recorded before anything is copied, so that it describes the state
		// before installation. A folder that did not exist is simply deleted on undo; an existing
		// one has its settings, plugins, ini and executable restored.
		if (!toolInstallDir.exists()) {
			undoContext.addFileToDelete(toolInstallDir);
		} else {
			// remember the existing content so it can be restored on undo
			if (settingsDir.exists())
				undoContext.addDirectoryToRestore(settingsDir,
						subMonitor.newChild(1));
			File pluginsDir = new File(toolInstallDir, "plugins");
			if (pluginsDir.exists())
				undoContext.addDirectoryToRestore(pluginsDir,
						subMonitor.newChild(1));

			if (iniPath.exists())
				undoContext.addFileToRestore(iniPath);
			if (exePath.exists())
				undoContext.addFileToRestore(exePath);
		}

		IInstallerDataSourceContext dataSource = getContextProvider()
				.getContext(IInstallerDataSourceContext.class);

		// The JRE is copied only on Windows, and a failed copy is logged as a warning without
		// stopping the install.
		if ("win32".equals(Platform.getOS())) {
			InstallLog.copy().log(Level.INFO, "Trying to copy the jre");
			File jreTargetDir = new File(exePath.getParentFile(), "jre");
			jreTargetDir.mkdirs();
			
			IStatus status = dataSource.copyJRE(jreTargetDir,
					subMonitor.newChild(49));
			if (status.matches(IStatus.ERROR)) {
				InstallLog.copy().log(Level.WARNING, status.getMessage());
			}
		}

		// A failure while copying the tool contents is fatal, unlike the JRE copy above.
		IStatus admIntStatus = dataSource.copyUninstallerInstallerContents(
				toolInstallDir, subMonitor.newChild(60));
		if (admIntStatus.matches(IStatus.ERROR)) {
			throw new CoreException(admIntStatus);
		}
		// Files in a copied JRE may lack the execute bit on Mac, so configureOSXJRE sets it for a
		// fixed list of paths.
		if ("macosx".equals(Platform.getOS())) {
			configureOSXJRE(toolInstallDir);
		}

		if (monitor.isCanceled())
			return SequenceResult.createBreak();

		NamedInputStream settings = config_context
				.get(DeliveryAdminToolKeys.ADMIN_TOOL_SETTINGS);
		// A missing settings archive stops the install with a WARNING-severity status wrapped in
		// CoreException.
		if (null == settings)
			throw new CoreException(
					new Status(
							IStatus.WARNING,
							"com.privavik.pulse.installer.admintool.delivery",
							"Unable to prepare tool as it's settings are not available from the data source"));

		// The settings folder is wiped so that no file from an earlier install survives the
		// unpack; its old content was saved for undo above.
		FileUtils.deleteAll(settingsDir);
		settingsDir.mkdirs();

		// Progress for this step is counted in bytes of the settings stream:
		// ProgressReportingInputStream reports reads to nestedMonitor, and the unzip gets a
		// NullProgressMonitor so that the work is not counted twice.
		IProgressMonitor nestedMonitor = subMonitor.newChild(20);
		nestedMonitor.beginTask("", (int) settings.getLength());

		FileUtils
				.unzipStream(new ProgressReportingInputStream(settings,
						nestedMonitor, 1), 0, settingsDir, "",
						new NullProgressMonitor());

		// Copy the INI file
		IStatus iniStatus = dataSource.copyInstallerFile(getIniFileLocation(),
				iniPath, subMonitor.newChild(1));

		// Cancellation is checked before the copy status, so a cancelled run returns a break even
		// when the copy failed.
		if (monitor.isCanceled())
			return SequenceResult.createBreak();

		if (iniStatus.matches(IStatus.ERROR)) {
			throw new CoreException(iniStatus);
		}

		// Copy the executable file
		IStatus exeStatus = dataSource.copyInstallerFile(getExeFileLocation(),
				exePath, subMonitor.newChild(1));

		if (monitor.isCanceled())
			return SequenceResult.createBreak();

		if (exeStatus.matches(IStatus.ERROR)) {
			throw new CoreException(exeStatus);
		}

		// Outside Windows the copied launcher is made executable with chmod 755.
		if (!"win32".equals(Platform.getOS())) {
			Runtime.getRuntime().exec(
					new String[] { "chmod", "755", exePath.getAbsolutePath() });
		}

		// This must follow the ini copy, since the helper returns ERROR when the file is absent.
		IStatus statusPrepareTool = updateLauncherIniSettings(iniPath);

		if (statusPrepareTool.matches(IStatus.ERROR)) {
			throw new CoreException(statusPrepareTool);
		}

		// config.ini is expected to have arrived with the tool contents copied earlier.
		File confIniPath = new File(toolInstallDir,
				"configuration/config.ini");
		IStatus confStatus = setConfigIniProperties(confIniPath, exeName,
				toolInstallDir);

		if (confStatus.matches(IStatus.ERROR)) {
			throw new CoreException(confStatus);
		}

		// The registry key is the admin tool ID, plus a dot and the qualifier when one is set; for
		// example, ID "tool" with qualifier "eu" gives "tool.eu", and a null or empty qualifier
		// leaves just "tool".
		String userQualifier = context.getAdminToolID();
		if (context.getToolIDQualifier() != null
				&& context.getToolIDQualifier().length() > 0) {
			userQualifier = userQualifier + "."
					+ context.getToolIDQualifier();
		}
		DeliveryCenterRegistry.getInstance().setInstallationPath(
				userQualifier, installDir);

		// The internal version is written to the outer install folder, which on Mac is not the
		// folder holding the tool files.
		FileWriter out = new FileWriter(new File(installDir, "version.txt"));
		try {
			out.write(config_context.get(
					DeliveryAdminToolKeys.ADMIN_TOOL_INTERNAL_VERSION)
					.toCharArray());
		} finally {
			out.close();
		}

		// The shortcut services must be given this folder before the shortcuts are synced; the
		// icon files created below are written to the same folder.
		File configurationDirectory = new File(toolInstallDir,
				"configuration/com.privavik.deliverycenter.install.meta");
		ShortcutServices.setConfigurationDirectory(configurationDirectory);
		File jreSourceFolder = new File(toolInstallDir, "jre");
		String jrePath = jreSourceFolder.getAbsolutePath();

		List<ShortcutDefinition> shortcutDefinitions = new ArrayList<ShortcutDefinition>();

		// create shortcut definition
		ShortcutDefinition definition = new ShortcutDefinition();
		// The primary shortcut uses the admin tool ID as both blueprint and profile ID, and its
		// executable path is the bare executable name.
		definition.setBlueprintId(context.getAdminToolID());

		byte[] iconBytes = getIconBytes();
		definition.setBrandedIconFile(createIcon(iconBytes,
				configurationDirectory));
		definition.setDescription(config_context
				.get(DeliveryAdminToolKeys.SHORTCUT_DESCRIPTION));
		definition.setExecutablePath(exeName);
		definition.setGroup(config_context
				.get(DeliveryAdminToolKeys.SHORTCUT_GROUP));
		definition.setIconBytes(iconBytes);
		definition.setIconPropLastModified(new Date());
		definition.setInstallDir(toolInstallDir);
		definition.setName(config_context
				.get(DeliveryAdminToolKeys.SHORTCUT_TITLE));
		// On Mac the primary shortcut is placed in the outer install folder.
		if (isMac) {
			definition.setOverriddenShortcutLocation(installDir);
		}
		definition.setProfileId(context.getAdminToolID());
		definition.setType(ShortcutType.PRIMARY);
		shortcutDefinitions.add(definition);
		// Set after the definition is added to the list, which still works because the list holds
		// the same object.
		definition.setBundleJREDir(jrePath);

		// The uninstaller shortcut is built on every platform because
		// ConfigureAdminConsoleUninstaller below receives it, but it is synced as a shortcut only
		// outside Windows.
		ShortcutDefinition uninstallerShortcut = getUninstallerShortcut(
				new Date(),
				config_context, toolInstallDir, isMac);

		byte[] unstallerIconBytes = getUninstallIconBytes();
		uninstallerShortcut
				.setBlueprintId(context.getAdminToolID());
		uninstallerShortcut.setIconBytes(unstallerIconBytes);
		uninstallerShortcut.setBrandedIconFile(createIcon(unstallerIconBytes,
				configurationDirectory));
		uninstallerShortcut.setBundleJREDir(jrePath);

		if (!Platform.OS_WIN32.equals(Platform.getOS())) {
			shortcutDefinitions.add(uninstallerShortcut);
		}
		// A failure to create shortcuts is logged and does not stop the install.
		try {
			ShortcutServices.getDefault().syncShortcuts(
					context.getAdminToolID(), shortcutDefinitions, null);
		} catch (Exception e) {
			InstallLog.io().log(Level.WARNING, "Unable to setup shortcuts", e);
		}

		
		// Runs with the uninstaller shortcut, the shared contexts and the installer instance,
		// using 2 units of this method's progress.
		new ConfigureAdminConsoleUninstaller(
				new JREConfiguration(),
				uninstallerShortcut,
				dataSource,
				undoContext,
				config_context,
				getContextProvider()
						.getContext(IDeliveryAdminToolContext.class),
				getContextProvider().getContext(
						IInstallerWarningContext.class),
				getContextProvider().getContext(
						IInstallerInstanceContext.class).getInstallerInstance(),
				"Can not configure uninstaller").work(subMonitor.newChild(2));

		
		// Proxy settings are written last; a failure there is only logged.
		configureProxySettings(toolInstallDir);
		
		return SequenceResult.createNext();
	}

	// Each listed path that is missing is logged and skipped; the others get "/bin/chmod a+x" run
	// from their parent folder, waiting with a limit of 5000 for the command to finish.
	private void configureOSXJRE(File installDirectory) throws IOException {
		Set<String> toChange = getMacJREExecutables(installDirectory);
		for (String path : toChange) {
			File file = new File(path);
			if (!file.exists()) {
				Logger.getLogger(this.getClass().getName()).log(
						Level.INFO,
						MessageFormat.format(
								"can not find file to mark as executable {0}",
								file.getAbsolutePath()));
				continue;
			}
			ProcessMonitor.exec(file.getParentFile(),
					new String[] { "/bin/chmod", "a+x", file.getAbsolutePath() })
					.waitForTermination(5000);
		}
	}

	// Builds absolute paths below jre/bin, jre/lib and jre/lib/server under the given folder;
	// being a set, each path is visited once and in no fixed order.
	private Set<String> getMacJREExecutables(File installDirectory) {
		Set<String> bins = new HashSet<String>();
		String path = installDirectory.getAbsolutePath();
		bins.add(path + "/jre/bin/java");
		bins.add(path + "/jre/bin/keytool");
		bins.add(path + "/jre/bin/orbd");
		bins.add(path + "/jre/bin/pack200");
		bins.add(path + "/jre/bin/policytool");
		bins.add(path + "/jre/bin/rmid");
		bins.add(path + "/jre/bin/rmiregistry");
		bins.add(path + "/jre/bin/servertool");
		bins.add(path + "/jre/bin/tnameserv");
		bins.add(path + "/jre/bin/unpack200");
		bins.add(path + "/jre/lib/fxplugins.dylib");
		bins.add(path + "/jre/lib/libAppleScriptEngine.dylib");
		bins.add(path + "/jre/lib/libattach.dylib");
		bins.add(path + "/jre/lib/libawt.dylib");
		bins.add(path + "/jre/lib/libdcpr.dylib");
		bins.add(path + "/jre/lib/libdecora-sse.dylib");
		bins.add(path + "/jre/lib/libdt_socket.dylib");
		bins.add(path + "/jre/lib/libfontmanager.dylib");
		bins.add(path + "/jre/lib/libglass.dylib");
		bins.add(path + "/jre/lib/libgstplugins-lite.dylib");
		bins.add(path + "/jre/lib/libgstreamer-lite.dylib");
		bins.add(path + "/jre/lib/libhprof.dylib");
		bins.add(path + "/jre/lib/libinstrument.dylib");
		bins.add(path + "/jre/lib/libj2gss.dylib");
		bins.add(path + "/jre/lib/libj2pcsc.dylib");
		bins.add(path + "/jre/lib/libj2pkcs11.dylib");
		bins.add(path + "/jre/lib/libjaas_unix.dylib");
		bins.add(path + "/jre/lib/libjava.dylib");
		bins.add(path + "/jre/lib/libjava_crw_demo.dylib");
		bins.add(path + "/jre/lib/libjavafx-font.dylib");
		bins.add(path + "/jre/lib/libjavafx-iio.dylib");
		bins.add(path + "/jre/lib/libjawt.dylib");
		bins.add(path + "/jre/lib/libjdwp.dylib");
		bins.add(path + "/jre/lib/libjfr.dylib");
		bins.add(path + "/jre/lib/libjfxmedia.dylib");
		bins.add(path + "/jre/lib/libjfxwebkit.dylib");
		bins.add(path + "/jre/lib/libjpeg.dylib");
		bins.add(path + "/jre/lib/libjsdt.dylib");
		bins.add(path + "/jre/lib/libjsig.dylib");
		bins.add(path + "/jre/lib/libjsound.dylib");
		bins.add(path + "/jre/lib/libkcms.dylib");
		bins.add(path + "/jre/lib/libmlib_image.dylib");
		bins.add(path + "/jre/lib/libnet.dylib");
		bins.add(path + "/jre/lib/libnio.dylib");
		bins.add(path + "/jre/lib/libmanagement.dylib");
		bins.add(path + "/jre/lib/libnpt.dylib");
		bins.add(path + "/jre/lib/libosx.dylib");
		bins.add(path + "/jre/lib/libosxapp.dylib");
		bins.add(path + "/jre/lib/libosxkrb5.dylib");
		bins.add(path + "/jre/lib/libosxui.dylib");
		bins.add(path + "/jre/lib/libprism-es2.dylib");
		bins.add(path + "/jre/lib/libsaproc.dylib");
		bins.add(path + "/jre/lib/libsplashscreen.dylib");
		bins.add(path + "/jre/lib/libsunec.dylib");
		bins.add(path + "/jre/lib/libt2k.dylib");
		bins.add(path + "/jre/lib/libprism-es2.dylib");
		bins.add(path + "/jre/lib/libunpack.dylib");
		bins.add(path + "/jre/lib/libverify.dylib");
		bins.add(path + "/jre/lib/libzip.dylib");
		bins.add(path + "/jre/lib/server/libjvm.dylib");
		bins.add(path + "/jre/lib/server/libjsig.dylib");
		return bins;
	}

	// Does nothing when the network context is absent or the proxy server is null or blank;
	// otherwise it writes server, port and, when present, user name to
	// configuration/installer.proxy.
	private void configureProxySettings(File destFolder) {
		final ISimpleNetworkSettingsContext settingsContext = getContextProvider().getContext(ISimpleNetworkSettingsContext.class);
		if( settingsContext == null || settingsContext.getProxyServer() == null || "".equals(settingsContext.getProxyServer().trim())) {
			return;
		}
		try {
			File proxyFile = new File(destFolder, "configuration/installer.proxy");
			Properties prop = new Properties();
			prop.put("proxy.server.url", settingsContext.getProxyServer());
			// The port is stored as a string because Properties.store expects string values.
			prop.put("proxy.server.port", Integer.valueOf(settingsContext.getProxyPort()).toString());
			if(settingsContext.getProxyUserName() != null) {
				prop.put("proxy.server.user", settingsContext.getProxyUserName());
			}
			// Any earlier proxy file is deleted before the new one is written.
			if( proxyFile.exists()) {
				proxyFile.delete();
			}
			OutputStream os = new FileOutputStream(proxyFile);
			try {
				prop.store(os, "SDC Proxy configuration");	
			} finally {
				os.close();
			}
		} catch( Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Can not store proxy information", e);
		}
	}

	// Builds a SECONDARY shortcut for Uninstaller/one-uninstall inside the delivery context's
	// install folder. Any exception is logged as SEVERE and the method returns null instead of
	// throwing.
	public ShortcutDefinition getUninstallerShortcut(Date date,
			IConfigurationContext configuration, File installDir, boolean isMac) throws CoreException  {
		try {
			IDeliveryAdminToolContext deliveryContext = getContextProvider()
					.getContext(IDeliveryAdminToolContext.class);
			File adminToolFolder = deliveryContext.getInstallFolder();
			File uninstallerDir = new File(adminToolFolder, "Uninstaller");

			// Windows uses the plain shortcut title, Mac derives the title from the install folder
			// name below, and other systems append " Uninstaller" to the configured title.
			String uninstallerTitle = configuration.get(DeliveryAdminToolKeys.SHORTCUT_TITLE)
					+ " Uninstaller";
			if ("win32".equals(Platform.getOS())) {
				uninstallerTitle = configuration
						.get(DeliveryAdminToolKeys.SHORTCUT_TITLE);
			}
			
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				final IDeliveryAdminToolContext context = getContextProvider()
						.getContext(IDeliveryAdminToolContext.class);
				File installationDir = context.getInstallFolder();
				// Strips a trailing ".app" from the install folder name when present.
				// For example, "Console.app" gives "Console Uninstaller".
				String installationName = installationDir.getName();
				uninstallerTitle = (installationName.endsWith(".app") ? installationName
						.substring(
								0,
								installationName
										.length() - ".app".length()) : installationName)
						+ " Uninstaller";
			}
			

			// create shortcut definition
			ShortcutDefinition definition = new ShortcutDefinition();
			definition.setBrandedIconFile(null);
			definition.setDescription(MessageFormat.format("{0} Uninstaller",
					configuration.get(DeliveryAdminToolKeys.SHORTCUT_TITLE)));
			// The executable path is stored relative to the install folder; for example, with the
			// folder /opt/tool it becomes "Uninstaller/one-uninstall", written with the OS
			// separator.
			Path installPath = new Path(
					adminToolFolder.getAbsolutePath());
			Path execPath = new Path(new File(uninstallerDir,
					"one-uninstall").getAbsolutePath());

			definition.setExecutablePath(execPath.makeRelativeTo(installPath)
					.toOSString());

			definition.setGroup(configuration
					.get(DeliveryAdminToolKeys.SHORTCUT_GROUP));
			definition.setIconBytes(null);
			definition.setIconPropLastModified(date);
			definition.setInstallDir(adminToolFolder);
			definition.setName(uninstallerTitle);
			// On Mac the shortcut goes beside an ".app" bundle rather than inside it; for example,
			// /Applications/Console.app gives /Applications/Console Uninstaller.app.
			if (Platform.OS_MACOSX.equals(Platform.getOS())) {
				String location = null;
				if (adminToolFolder.getName().endsWith(".app")) {
					location = adminToolFolder.getParentFile().getAbsolutePath() + "/" + uninstallerTitle
							+ (".app");
				} else {
					location = adminToolFolder.getAbsolutePath() + "/" + uninstallerTitle
							+ (".app");
				}
				definition.setOverriddenShortcutLocation(new Path(
						location).toFile());
			}		
			definition
					.setProfileId(getContextProvider()
							.getContext(IDeliveryAdminToolContext.class)
							.getAdminToolID());
			definition.setType(ShortcutType.SECONDARY);
			definition.setUninstallNeedArgs(false);
			return definition;
		} catch (Exception e) {
			InstallLog.sequence()
					.log(Level.SEVERE,
							"An error occured while creating the uninstaller shortcut icon",
							e);
		}
		return null;
	}

	// Any OS other than Mac or Linux falls through to the Windows icon key. Exactly the stated
	// stream length is read, so readFully throws if the stream ends earlier; the stream is closed
	// in every case.
	private byte[] getIconBytes() throws Exception {

		ImageKey imageKey;
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			imageKey = DeliveryAdminToolKeys.SHORTCUT_ICON_MAC;
		} else if (Platform.OS_LINUX.equals(Platform.getOS())) {
			imageKey = DeliveryAdminToolKeys.SHORTCUT_ICON_LINUX;
		} else {
			imageKey = DeliveryAdminToolKeys.SHORTCUT_ICON_WINDOWS;
		}

		NamedInputStream imageStream = getContextProvider()
				.getContext(IConfigurationContext.class).get(imageKey);
		try {
			byte[] iconBytes = new byte[(int) imageStream.getLength()];
			new DataInputStream(imageStream).readFully(iconBytes);
			return iconBytes;
		} finally {
			imageStream.close();
		}
	}

	// Chooses among the uninstall icon keys by OS in the same way as getIconBytes and reads the
	// stream the same way.
	private byte[] getUninstallIconBytes() throws Exception {

		ImageKey imageKey;
		if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			imageKey = DeliveryAdminToolKeys.SHORTCUT_UNINSTALL_ICON_MAC;
		} else if (Platform.OS_LINUX.equals(Platform.getOS())) {
			imageKey = DeliveryAdminToolKeys.SHORTCUT_UNINSTALL_ICON_LINUX;
		} else {
			imageKey = DeliveryAdminToolKeys.SHORTCUT_UNINSTALL_ICON_WINDOWS;
		}

		NamedInputStream imageStream = getContextProvider()
				.getContext(IConfigurationContext.class).get(imageKey);
		try {
			byte[] iconBytes = new byte[(int) imageStream.getLength()];
			new DataInputStream(imageStream).readFully(iconBytes);
			return iconBytes;
		} finally {
			imageStream.close();
		}
	}

	// Names the file after the icon's checksum and length, with .ico, .xpm or .icns by platform,
	// so identical bytes map to the same file. An existing file with that name is replaced. For
	// example, a 1024-byte Windows icon with CRC 305419896 becomes "305419896-1024.ico".
	private File createIcon(byte[] iconBytes, File configurationDirectory)
			throws IOException {

		if (!configurationDirectory.exists()) {
			configurationDirectory.mkdirs();
		}

		String filename = null;
		File file = null;

		if (iconBytes != null && this.getPlatformString().equals("windows")) {
			filename = getIconChecksum(iconBytes) + ".ico";
		} else if (iconBytes != null && this.getPlatformString().equals("linux")) {
			filename = getIconChecksum(iconBytes) + ".xpm";
		} else if (iconBytes != null && this.getPlatformString().equals("macosx")) {
			filename = getIconChecksum(iconBytes) + ".icns";
		}

		file = new File(configurationDirectory, filename);
		if (!file.exists()) {
			file.createNewFile();
		} else {
			file.delete();
			file.createNewFile();
		}

		FileOutputStream stream = new FileOutputStream(file);
		try {
			stream.write(iconBytes);
		} finally {
			stream.close();
		}

		return file;

	}

	// Maps the OS to the names used in createIcon; any other OS gives null.
	private String getPlatformString() {
		String gtk = Platform.getOS();
		if (gtk.equals(Platform.OS_WIN32)) {
			return "windows";
		} else if (gtk.equals(Platform.OS_MACOSX)) {
			return "macosx";
		} else if (gtk.equals(Platform.OS_LINUX)) {
			return "linux";
		}
		return null;
	}

	// CRC32.getValue returns the unsigned 32-bit value as a long, so the text is a non-negative
	// decimal, then a dash, then the byte count.
	private String getIconChecksum(byte[] iconBytes) {
		CRC32 crc32 = new CRC32();
		crc32.update(iconBytes);
		return crc32.getValue() + "-" + iconBytes.length;
	}

	// An unreadable or missing file returns an ERROR status before anything changes. Otherwise the
	// file is rewritten in place with the tool's paths, and a failed save also returns ERROR.
	private IStatus setConfigIniProperties(File confIni, String exeName,
			File installDir) {
		
		SortedProperties conf = new SortedProperties();
		try {
			conf.load(confIni);
		} catch (IOException e) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.admintool.delivery",
					confIni + " does not exist.", e);
		}

		// remove the installer artifact location data
		conf.remove("pulse.artifact.bin.path");
		conf.remove("pulse.artifact.bin.offset");
		// define the relative path where the configuration has been stored
		conf.setProperty("pulse.settings.directory", "../settings");
		// store the OneInstall executable name
		conf.setProperty("oneinstall.executable.base.name", exeName);
		// mark the executable as single architecture
		conf.setProperty("oneinstall.executable.single.architecture", "true");
		// indicate work directory to use for cache
		conf.setProperty("com.privavik.pulse.delivery.admin.work.path",
				new File(installDir, "local-storage").getAbsolutePath()); //$NON-NLS-1$
		// set log file as with the installer
		conf.setProperty("com.privavik.pulse.installer.log.directory",
				new File(installDir, "logs").getAbsolutePath()); //$NON-NLS-1$
		conf.setProperty("com.privavik.pulse.installer.log.pattern",
				"admin-console-{0}.log"); //$NON-NLS-1$

		// Copied only when this JVM has the property set; otherwise whatever the file held is left
		// unchanged.
		String userPrefixValue = System.getProperty(USER_PREFIX);
		if (userPrefixValue != null) {
			conf.setProperty(USER_PREFIX, userPrefixValue);
		}
		// Points the base directory at the folder holding config.ini, that is,
		// toolInstallDir/configuration.
		conf.setProperty("com.privavik.pulse.client.basedir.location.override",  confIni.getParentFile().getAbsolutePath());

		try {
			conf.save(confIni, null);
		} catch (IOException e) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.admintool.delivery",
					"Could not save changes to " + confIni, e);
		}

		return Status.OK_STATUS;
	}

	// Gives the name of the ini file to copy: Linux and Windows choose the 32-bit name only when
	// the architecture is "x86", Mac has a single name, and any other OS gives null.
	private String getIniFileLocation() {
		if (Platform.OS_LINUX.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch())) {
				return "pulse-one-32.ini";
			}
			return "pulse-one-64.ini";
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			return "pulse-one.ini";
		} else if (Platform.OS_WIN32.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch())) {
				return "pulse-one-32.ini";
			}
			return "pulse-one-64.ini";
		}
		return null;
	}

	// Uses the same OS and architecture choice as getIniFileLocation, with ".exe" added for both
	// Windows names.
	private String getExeFileLocation() {
		if (Platform.OS_LINUX.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch())) {
				return "pulse-one-32";
			}
			return "pulse-one-64";
		} else if (Platform.OS_MACOSX.equals(Platform.getOS())) {
			return "pulse-one";
		} else if (Platform.OS_WIN32.equals(Platform.getOS())) {
			if ("x86".equals(getUninstallerArch())) {
				return "pulse-one-32.exe";
			}
			return "pulse-one-64.exe";
		}
		return null;
	}

	private String getUninstallerArch() {
		return Platform.getOSArch();
	}

	// Returns false every time, whatever the status and error context.
	@Override
	protected boolean describeError(IStatus status,
			IUnexpectedErrorContext errorContext) {

		return false;
	}

	// Rewrites the launcher ini through a ".new" sibling file, which then replaces the original. A
	// missing file or any IOException returns an ERROR status, and the original is deleted only
	// after the new file is fully written.
	private IStatus updateLauncherIniSettings(File iniFile) {
		if (!iniFile.exists()) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.admintool.delivery",
					iniFile.getAbsolutePath() + " does not exist.");
		}

		File newFile = new File(iniFile.getAbsolutePath() + ".new");
		try {
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(iniFile));
			// The mark lets the first five bytes be read to look for an encoding marker and then
			// rewound, so the reader still sees the whole file.
			bis.mark(100);
			byte[] buf = new byte[5];
			// read returns -1 on an empty file; clamping to 0 keeps the String construction valid,
			// and then neither marker matches.
			int len = Math.max(0, bis.read(buf));
			bis.reset();
			String charsetName = null;

			if (("#ansi").equals(new String(buf, 0, len, "ISO-8859-1"))) {
				charsetName = "ISO-8859-1";
			} else if (("#utf8").equals(new String(buf, 0, len, "UTF-8"))) {
				charsetName = "UTF-8";
			}
			BufferedReader br = null;
			// Without a recognised marker the file is read with the platform default charset.
			if (charsetName == null) {
				br = new BufferedReader(new InputStreamReader(bis));
			} else {
				br = new BufferedReader(new InputStreamReader(bis, charsetName));
			}
			try {
				PrintWriter out;
				// The output carries its own marker matching its charset: UTF-8 on Windows and
				// ISO-8859-1 elsewhere.
				if ("win32".equals(Platform.getOS())) {
					out = new PrintWriter(newFile, "UTF-8");
					out.println("#utf8 (do not remove)");
				} else {
					out = new PrintWriter(newFile, "ISO-8859-1");
					out.println("#ansi (do not remove)");
				}
				try {
					String line;
					// On Mac this starts true, meaning the small-fonts option still has to be
					// added; it becomes false when the file already contains that option.
					boolean ignoreSmallFonts = Platform.OS_MACOSX.equals(Platform.getOS());
					boolean hasVMArgs = false;
					while ((line = br.readLine()) != null) {
						line = line.trim();
						// Lines are trimmed, and blank lines are dropped from the rewritten file.
						if (line.length() == 0) {
							continue;
						}

						if (line.equals("-vmargs")) {
							hasVMArgs = true;
						}
						if (line.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts")) {
							ignoreSmallFonts = false;
						}
						out.println(line);
					}

					// add extra java options
					if (ignoreSmallFonts) {
						if (!hasVMArgs) {
							out.println("-vmargs");
							hasVMArgs = true;
						}
						out.println("-Dorg.eclipse.swt.internal.carbon.smallFonts");
					}
					// When the override property is set, user.home is appended as a VM argument,
					// adding -vmargs first if it has not been written yet.
					if (System.getProperty("com.privavik.override.user.home") != null) {
						if (!hasVMArgs) {
							out.println("-vmargs");
						}
						out.println("-Duser.home="
								+ System.getProperty("com.privavik.override.user.home"));
					}

				} finally {
					out.close();
				}
			} finally {
				br.close();
			}

			iniFile.delete();
			SafeFileUtil.safeRename(newFile, iniFile);

		} catch (IOException e) {
			return new Status(IStatus.ERROR,
					"com.privavik.pulse.installer.admintool.delivery",
					"Error reading " + iniFile.getAbsolutePath(), e);
		}

		return Status.OK_STATUS;
	}
}
