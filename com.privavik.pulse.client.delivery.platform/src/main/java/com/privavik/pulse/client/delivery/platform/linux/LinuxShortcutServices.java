/*
 * Keeps a package's launcher shortcuts as shell scripts and records which scripts belong to which
 * package. The shortcut operations first go through loaded, which loads and refreshes the
 * inherited records, then write or delete scripts and call persist to save the records. A separate
 * properties file maps a package or profile id to its uninstaller executable, so
 * removeUninstallerShortcut can later find the scripts that start it by searching their text.
 */
package com.privavik.pulse.client.delivery.platform.linux;

import com.privavik.pulse.client.delivery.platform.internal.DeliveryPackageActivator;
import com.privavik.pulse.client.delivery.platform.shortcut.AbstractShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.IUndoShortcutsDefinition;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;
import com.privavik.pulse.client.delivery.platform.shortcut.WellKnownShortcuts;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Shortcuts on Linux are launcher scripts: one executable shell script per shortcut, in a folder
 * per group below the scripts folder (the system property {@link #LINUX_SCRIPTS_FOLDER}, else the
 * user's home).
 */
public class LinuxShortcutServices extends AbstractShortcutServices {

	/**
	 * Name of the properties file, beside the shortcut persistence file, that maps an id to the
	 * absolute path of its uninstaller executable.
	 */
	private static final String UNINSTALLERS_PROPERTIES = "uninstallers.properties"; //$NON-NLS-1$

	/**
	 * Undo definition for scripts; getIconForShortcut returns null because a launcher script has
	 * no icon file.
	 */
	private class ScriptUndoDefinition extends FileBasedUndoShortcutsDefinition {
		@Override
		protected File getIconForShortcut(File wellKnownShortcut) {
			return null;
		}
	}

	public String getBinaryPropertySuffix() {
		return "linux"; //$NON-NLS-1$
	}

	protected File getScriptsFolder(ShortcutDefinition definition) {
		// An overridden location is used as is, without the group folder; otherwise the scripts
		// folder property, else user.home, plus the group when set, so home /home/u and group
		// Tools give /home/u/Tools.
		if (definition.getOverriddenShortcutLocation() != null)
			return definition.getOverriddenShortcutLocation();
		File root = new File(System.getProperty(LINUX_SCRIPTS_FOLDER, System.getProperty("user.home"))); //$NON-NLS-1$
		return definition.getGroup() == null ? root : new File(root, definition.getGroup());
	}

	/**
	 * Writes the launcher script of a shortcut.
	 * @return the script, or null if none was made
	 */
	protected File createShortcutFile(ShortcutDefinition definition) throws IOException {
		File folder = getScriptsFolder(definition);
		folder.mkdirs();
		File script = new File(folder, definition.getName());
		File exe = new File(definition.getInstallDir(), definition.getRelativeExecutablePath());
		StringBuilder sb = new StringBuilder("#!/bin/sh\n"); //$NON-NLS-1$
		// The script changes to the install dir first and exits with status 1 if that fails, so
		// the executable starts from there.
		sb.append("cd \"").append(definition.getInstallDir().getAbsolutePath()).append("\" || exit 1\n"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("exec \"").append(exe.getAbsolutePath()).append('"'); //$NON-NLS-1$
		// Arguments are appended unquoted, so the shell splits them, and "$@" passes on the
		// script's own arguments; install /opt/app, exe bin/app and arguments -x 1 give exec
		// "/opt/app/bin/app" -x 1 "$@".
		if (definition.getArguments() != null && definition.getArguments().length() > 0)
			sb.append(' ').append(definition.getArguments());
		sb.append(" \"$@\"\n"); //$NON-NLS-1$
		// Files.write replaces any existing script of the same name; setExecutable(true, false)
		// grants execute to all users, not just the owner.
		Files.write(script.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		script.setExecutable(true, false);
		return script;
	}

	/**
	 * The shortcut operations go through here so the records are loaded once, on first use, and
	 * refreshed before the package's entry is read.
	 */
	private WellKnownShortcuts loaded(String packageId) {
		if (blueprintToShortcuts == null)
			load();
		refreshIfNeeded();
		return getWellKnownShortcuts(packageId);
	}

	@Override
	public File getShortcutsRootDir(String packageId) {
		loaded(packageId);
		return super.getShortcutsRootDir(packageId);
	}

	public void deleteShortcuts(String packageId) {
		WellKnownShortcuts wks = loaded(packageId);
		deleteEmptyParentDirs(wks.deleteAllFiles());
		persist();
	}

	public void syncShortcuts(String packageId, List<ShortcutDefinition> definitions) {
		WellKnownShortcuts wks = loaded(packageId);
		Set<File> made = new HashSet<File>();
		for (ShortcutDefinition definition : definitions) {
			try {
				File file = createShortcutFile(definition);
				if (file != null)
					made.add(file);
			} catch (IOException e) {
				// A failed definition is logged and skipped; its path is then not in made, so an
				// earlier script at that path is deleted as stale below.
				Logger.getLogger(LinuxShortcutServices.class.getName()).log(Level.WARNING, "Could not create shortcut " + definition.getName(), e); //$NON-NLS-1$
			}
		}
		Set<File> stale = new HashSet<File>(wks.getLaunchShortcuts());
		// Stale scripts are the recorded ones not remade: recorded {A, B} and made {B, C} delete A
		// and record {B, C}.
		stale.removeAll(made);
		for (File f : stale)
			f.delete();
		deleteEmptyParentDirs(stale);
		wks.setLaunchShortcuts(made);
		persist();
	}

	public void syncShortcuts(String packageId, List<ShortcutDefinition> definitions, ShortcutDefinition uninstallerDefinition) {
		List<ShortcutDefinition> all = new ArrayList<ShortcutDefinition>(definitions);
		if (uninstallerDefinition != null)
			all.add(uninstallerDefinition);
		syncShortcuts(packageId, all);
		if (uninstallerDefinition != null)
			setUninstallerTarget(packageId, new File(uninstallerDefinition.getInstallDir(), uninstallerDefinition.getRelativeExecutablePath()));
	}

	public void createLauncherShortcut(ShortcutDefinition definition) {
		// Recorded under the plugin's own id, not a package id; removeUninstallerShortcut searches
		// that entry.
		addShortcut(DeliveryPackageActivator.PLUGIN_ID, definition);
	}

	public void createLauncherUninstallShortcut(ShortcutDefinition definition) {
		addShortcut(DeliveryPackageActivator.PLUGIN_ID, definition);
		setUninstallerTarget(definition.getProfileId(), new File(definition.getInstallDir(), definition.getRelativeExecutablePath()));
	}

	private void addShortcut(String packageId, ShortcutDefinition definition) {
		WellKnownShortcuts wks = loaded(packageId);
		try {
			File file = createShortcutFile(definition);
			if (file != null)
				wks.addLaunchShortcut(file);
		} catch (IOException e) {
			Logger.getLogger(LinuxShortcutServices.class.getName()).log(Level.WARNING, "Could not create shortcut " + definition.getName(), e); //$NON-NLS-1$
		}
		persist();
	}

	public void removeUninstallerShortcut(String profileId) {
		File target = getUninstallerTarget(profileId);
		if (target == null)
			return;
		WellKnownShortcuts wks = loaded(DeliveryPackageActivator.PLUGIN_ID);
		Set<File> gone = new HashSet<File>();
		for (File f : wks.getLaunchShortcuts()) {
			try {
				// A script counts as the uninstaller's when its text contains the target's
				// absolute path; it leaves the records only if the delete succeeded.
				if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(target.getAbsolutePath()) && f.delete())
					gone.add(f);
			} catch (IOException e) {
				// not readable: leave it
			}
		}
		wks.getLaunchShortcuts().removeAll(gone);
		deleteEmptyParentDirs(gone);
		persist();
		setUninstallerTarget(profileId, null);
	}

	private File getUninstallersFile() {
		return new File(getShortcutPersistenceFile().getParentFile(), UNINSTALLERS_PROPERTIES);
	}

	private Properties loadUninstallers() {
		Properties p = new SortedProperties();
		File file = getUninstallersFile();
		// A missing file gives empty properties; a read error is logged and whatever was loaded is
		// returned.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				Logger.getLogger(LinuxShortcutServices.class.getName()).log(Level.WARNING, "Could not read " + file, e); //$NON-NLS-1$
			}
		}
		return p;
	}

	private void setUninstallerTarget(String packageId, File target) {
		// Reads the whole file, changes one key and writes it all back; a null target removes the
		// key.
		Properties p = loadUninstallers();
		if (target == null)
			p.remove(packageId);
		else
			p.setProperty(packageId, target.getAbsolutePath());
		try (OutputStream out = new FileOutputStream(getUninstallersFile())) {
			p.store(out, null);
		} catch (IOException e) {
			Logger.getLogger(LinuxShortcutServices.class.getName()).log(Level.WARNING, "Could not save uninstaller of " + packageId, e); //$NON-NLS-1$
		}
	}

	public File getUninstallerTarget(String packageId) {
		String path = loadUninstallers().getProperty(packageId);
		return path == null ? null : new File(path);
	}

	public String getShortcutName(String productKey) {
		// Returns the name of the first recorded script in the set's iteration order, or null when
		// none is recorded.
		for (File f : loaded(productKey).getLaunchShortcuts())
			return f.getName();
		return null;
	}

	public IUndoShortcutsDefinition getUndoShortcutsDefinition(String packageId, IProgressMonitor monitor) throws CoreException {
		ScriptUndoDefinition undo = new ScriptUndoDefinition();
		undo.setBlueprintId(packageId);
		try {
			undo.backupShortcuts(loaded(packageId), monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(Status.ERROR, DeliveryPackageActivator.PLUGIN_ID, "Could not back up shortcuts", e)); //$NON-NLS-1$
		}
		return undo;
	}

	public void restoreShortcutDefinitions(IUndoShortcutsDefinition undoDefinition, IProgressMonitor monitor) throws CoreException {
		// Only definitions made by getUndoShortcutsDefinition can be restored; any other type
		// fails the cast.
		try {
			((ScriptUndoDefinition) undoDefinition).restoreBackupShortcuts(monitor);
		} catch (IOException e) {
			throw new CoreException(new Status(Status.ERROR, DeliveryPackageActivator.PLUGIN_ID, "Could not restore shortcuts", e)); //$NON-NLS-1$
		}
	}

	/**
	 * Scripts carry no icon or description; a script that starts the executable gets the new name.
	 */
	public void updateShortcutsMatchingEXE(String executablePath, File relativeExecutablePath, String packageID, String displayName,
			String groupName, byte[] iconData, String description) {
		WellKnownShortcuts wks = loaded(packageID);
		Set<File> now = new HashSet<File>();
		for (File f : wks.getLaunchShortcuts()) {
			File renamed = f;
			try {
				// Scripts whose text contains executablePath and whose name differs are renamed to
				// displayName in the same folder, so /home/u/Tools/Old becomes /home/u/Tools/New
				// for displayName New.
				if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains(executablePath)
						&& !f.getName().equals(displayName) && f.renameTo(new File(f.getParentFile(), displayName)))
					renamed = new File(f.getParentFile(), displayName);
			} catch (IOException e) {
				// not readable: leave it
			}
			// Unreadable scripts and failed renames keep their old entry, so the rebuilt set still
			// lists every script.
			now.add(renamed);
		}
		wks.setLaunchShortcuts(now);
		persist();
	}
}
