/*
 * Creates the primary launcher shortcut and an uninstall entry for a p2 profile, using names,
 * program group and icons read from DelegatingPropertyService for the given scope.
 * createExplorerShortcuts first asks shouldCreateExplorerShortcut whether to act at all, then
 * builds a PRIMARY ShortcutDefinition and a SECONDARY one that share the same executable and
 * group. On Windows the uninstall side becomes an Add/Remove Programs registration, with an icon
 * file written by setupAddRemoveIcon; elsewhere it is an uninstall shortcut. The
 * "explorer.exposed" client property records whether the shortcut was created, and it is persisted
 * after each change.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse.client.delivery.platform.shortcut.AddRemoveDefinition;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutType;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class LauncherShortcutFactory {

	private static final String UNINSTALL_NAME_PREFIX = "Uninstall {0}";

	/**
	 * Creates the Explorer launcher shortcut and its uninstall shortcut (on
	 * Windows an Add/Remove Programs entry instead).
	 */
	public void createExplorerShortcuts(IProfile profile, PropertyScope scope) {
		// When nothing is to be created, exposed is set to "false" only if it was never set, so an
		// earlier "true" or "false" is kept as it is.
		if (!shouldCreateExplorerShortcut(scope)) {
			if (PulseClientProperties
					.getProperty("com.privavik.pulse.client.pulse.explorer.exposed") == null) { //$NON-NLS-1$
				// set the initial setting for explorer exposed now
				PulseClientProperties.setProperty(
						"com.privavik.pulse.client.pulse.explorer.exposed", "false"); //$NON-NLS-1$ //$NON-NLS-2$
				PulseClientProperties.persist();
			}

			return;
		}

		// isMac stays true only for a macOS install folder ending in ".app/Contents/Profile", such
		// as ".../X.app/Contents/Profile"; any other layout takes the generic path.
		boolean isMac = false;
		if ("macosx".equals(Platform.getOS())) {
			isMac = true;

			// only treat it as a Mac app bundle if the install folder lies inside one
			String installFolder = profile.getProperty("org.eclipse.equinox.p2.installFolder");
			if (installFolder == null || !installFolder.endsWith(".app/Contents/Profile"))	//$NON-NLS-1$
				isMac = false;
		}

		String group = DelegatingPropertyService.getInstance()
				.getStringProperty("com.privavik.pulse.common.default.shortcut.group", //$NON-NLS-1$
						scope, "Pulse"); //$NON-NLS-1$

		String shortcutName = DelegatingPropertyService.getInstance()
				.getStringProperty("com.privavik.pulse.launcher.application.name", //$NON-NLS-1$
						scope,
						"Pulse Explorer"); //$NON-NLS-1$
		String executable = P2LauncherServices.getDefault()
				.getExecutableFilename(profile, new NullProgressMonitor());
		String iconPropertyId = "com.privavik.pulse.explorer.image.pulse.branding." //$NON-NLS-1$
				+ ShortcutServices.getDefault().getBinaryPropertySuffix();
		byte[] icon = DelegatingPropertyService.getInstance()
				.getBinaryProperty(iconPropertyId, scope, null);
		Date date = DelegatingPropertyService.getInstance().getModifiedOn(iconPropertyId, scope);
		ShortcutDefinition definition = new ShortcutDefinition(profile,
				executable, group, icon, date, ShortcutType.PRIMARY);
		if (isMac) {
			// Two getParentFile steps from ".../X.app/Contents/Profile" give ".../X.app", so the
			// primary shortcut location is the bundle itself.
			definition.setOverriddenShortcutLocation(new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile().getParentFile());
		}
		definition.setName(shortcutName);
		ShortcutServices.getDefault().createLauncherShortcut(definition);
		// Exposed is set to "true" and persisted only after createLauncherShortcut has returned.
		PulseClientProperties.setProperty(
				"com.privavik.pulse.client.pulse.explorer.exposed", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		PulseClientProperties.persist();
		iconPropertyId = "com.privavik.pulse.explorer.image.pulse.branding.uninstall." //$NON-NLS-1$
				+ ShortcutServices.getDefault().getBinaryPropertySuffix();
		icon = DelegatingPropertyService.getInstance()
				.getBinaryProperty(iconPropertyId, scope, null);
		date = DelegatingPropertyService.getInstance().getModifiedOn(iconPropertyId, scope);

		definition = new ShortcutDefinition(profile, executable, group, icon,
				date, ShortcutType.SECONDARY);
		// With neither name property set, shortcutName is "Pulse Explorer" and the default becomes
		// "Uninstall Pulse Explorer"; the full-uninstaller property overrides both.
		String name = getUninstallerName(scope, getDefaultUninstallName(shortcutName));
		definition.setName(name);
		if (isMac) {
			// Three parents from the install folder give the directory holding X.app, so the
			// uninstall shortcut is placed beside it as "<name>.app".
			definition.setOverriddenShortcutLocation(new File(new File(profile.getProperty("org.eclipse.equinox.p2.installFolder")).getParentFile().getParentFile().getParentFile(), name + ".app"));
		}
		if ("win32".equals(Platform.getOS())) {
			// Any uninstall shortcut for this profile is removed before the Add/Remove entry is
			// registered.
			ShortcutServices.getDefault().removeUninstallerShortcut(
					definition.getProfileId());
			
			File uninstallExe = new File(definition.getInstallDir(), definition.getExecutablePath());
			AddRemoveDefinition addRemove = new AddRemoveDefinition();
			addRemove.setKeySuffix(profile.getProfileId());
			addRemove.setDisplayName(shortcutName);
			addRemove.setInstallPath(PulseClientPaths.getInstance().getBaseDirectory().getAbsolutePath());
			// The uninstall command runs the launcher executable from the install directory with
			// the -uninstallPulse argument.
			addRemove.setUninstallPath(uninstallExe.getAbsolutePath() + " -uninstallPulse"); //$NON-NLS-1$
			final String CORE_BUNDLE_ID = "com.privavik.pulse2.client.common"; //$NON-NLS-1$
			IQueryResult<IInstallableUnit> parts = profile.query(QueryUtil.createIUQuery(CORE_BUNDLE_ID), new NullProgressMonitor());
			
			addRemove.setPublisher("Privavik, LLC");
			File iconFile = setupAddRemoveIcon(definition.getInstallDir(), definition.getIconBytes());
			
			if (iconFile != null)
				addRemove.setDisplayIcon(iconFile.getAbsolutePath());
			Set<IInstallableUnit> parts2 = parts.toSet();
			// Registration only happens when the profile contains the core bundle's installable
			// unit; with several matches, the first one the set's iterator yields supplies the
			// version.
			if(!parts2.isEmpty()) {
				IInstallableUnit requestedUnit = parts2.iterator().next();
				Version v = requestedUnit.getVersion();
				// Missing segments fall back to 1 and 0: version 2.5.1 gives major 2 and minor 5,
				// and a one-segment version 3 gives 3.0.
				if (v.getSegmentCount() < 1)
					addRemove.setVersionMajor(1);
				else
					addRemove.setVersionMajor((Integer)v.getSegment(0));
				if (v.getSegmentCount() < 2)
					addRemove.setVersionMinor(0);
				else
					addRemove.setVersionMinor((Integer)v.getSegment(1));
				ShortcutServices.getDefault().registerAddRemove(addRemove);
			}
		} else {
			ShortcutServices.getDefault().createLauncherUninstallShortcut(
					definition);
		}
	}

	/**
	 * Returns the icon file under installDir/configuration. An existing file is returned without
	 * being rewritten, so new icon bytes never replace it. Returns null when no file exists and
	 * iconBytes is null, or when the write fails with an IOException, whose stack trace is
	 * printed. Otherwise the bytes are copied in 16 KB chunks.
	 */
	private File setupAddRemoveIcon(File installDir, byte[] iconBytes) {
		File outputFile = new File(installDir, "/configuration/uninstall-pulse.ico");
		if (outputFile.exists())
			return outputFile;
		if (iconBytes == null)
			return null;
		outputFile.getParentFile().mkdirs();
		try {
			InputStream is = new ByteArrayInputStream(iconBytes);
			FileOutputStream fos = new FileOutputStream( outputFile );
			try {
				byte[] data = new byte[16384];
				int chunk;
				while( (chunk = is.read(data)) >= 0 )
					fos.write(data, 0, chunk);
			} finally {
				is.close(); fos.close();
			}
			return outputFile;
		} catch( IOException ex ) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns true only when the branded group property holds a value other than "Pulse"; if the
	 * property is unset, the default "Pulse" makes it false.
	 */
	public static boolean shouldUseBrandedProgramGroup(PropertyScope scope) {
		String defaultProgramGroup = "Pulse";
		return !defaultProgramGroup.equals(DelegatingPropertyService
				.getInstance().getStringProperty(
						"com.privavik.pulse.common.branded.shortcut.group", //$NON-NLS-1$
						scope, defaultProgramGroup));
	}

	/**
	 * The checks run in order. A coexistent Pulse Explorer on macOS wins over the hidden lock. The
	 * lock then blocks creation. Last, if the installer does not create the shortcut (the default
	 * is that it does), creation needs the activator to report it already exposed.
	 */
	private static boolean shouldCreateExplorerShortcut(PropertyScope scope) {
		// always create on OS X when Pulse Explorer is coexistent
		if ("macosx".equals(Platform.getOS()) && PulseClientPaths.getInstance().isCoexistentPulseExplorer())
			return true;
		
		boolean shouldNeverCreate = DelegatingPropertyService.getInstance()
				.getBooleanProperty(
						"com.privavik.pulse.client.pulse.explorer.hidden.lock", //$NON-NLS-1$
						scope, false);
		if (shouldNeverCreate) {
			return false;
		}

		boolean shouldCreateDuringInstall = DelegatingPropertyService
				.getInstance().getBooleanProperty(
						"com.privavik.pulse.client.installer.creates.explorer.shortcut", //$NON-NLS-1$
						scope, true);
		// skip when the installer doesn't create it and it isn't exposed yet
		if (!shouldCreateDuringInstall
				&& !CommonExecActivator.getDefault().isPulseExplorerExposed()) {
			return false;
		}
		
		return true;
	}

	private String getUninstallerName(PropertyScope scope,
			String defaultUninstallName) {
		return DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.full.uninstaller.name", //$NON-NLS-1$
				scope, defaultUninstallName);
	}

	/**
	 * Protected so that a subclass can change the default; MessageFormat puts shortcutName in
	 * place of {0} in "Uninstall {0}".
	 */
	protected String getDefaultUninstallName(String shortcutName) {
		return MessageFormat.format(UNINSTALL_NAME_PREFIX, shortcutName);
	}
}
