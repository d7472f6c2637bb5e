package com.privavik.pulse.client.delivery.platform.shortcut;

import com.privavik.pulse.client.common.fileutil.ChecksumUtil;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Common functionality for shortcut services providers - persisting shortcuts to a file,
 * backing up and restoring them.
 * 
 *
 */
public abstract class AbstractShortcutServices implements IShortcutServices {
	/**
	 * Directory where the shortcuts persistence file is stored
	 */
	private static File m_configurationDirectory;
	/**
	 * Pipe-like string separator for multi-valued strings
	 */
	private static final String BAR = "|";
	
	/**
	 * Pipe regex needed to process multi-valued strings
	 */
	private static final String BAR_REGEX = "\\|";
	
	/**
	 * Name of the persistence layer's key
	 */
	protected static final String LAUNCH_SHORTCUT_PREFIX = "launch.";

	/**
	 * Default property name to retrieve the user's home directory for the platform
	 */
	protected static final String USER_HOME_PROPERTY = "user.home";

	/**
	 * File name to store the shortcut's persistence so we remember what to process
	 */
	protected static final String SHORTCUTS_PROPERTIES = "shortcuts.properties";

	/**
	 * Storage suffix under which named shortcuts will reside
	 */
	protected static final String STORAGE_DIRECTORY_SUFFIX = "com.privavik.pulse.client.common.shortcut";

	/**
	 * Mappings of all blueprints to their wellKnown shortcuts
	 */
	protected Map<String, WellKnownShortcuts> blueprintToShortcuts;
	
	/**
	 * Time stamp when shortcuts file was last changed
	 */
	private long shortcutsFileLastModified;

	/**
	 * Abstract class neither controls the process of full registration and unregistration of the add/remove
	 * information nor does it store any data persistently. So any subclasses that override the {@link IShortcutServices#registerAddRemove(AddRemoveDefinition) registerAddRemove()}
	 * and {@link IShortcutServices#unregisterAddRemove(String) unregisterAddRemove()} operations should take a look at their arguments(s) and
	 * do something useful with it. 
	 * 
	 */
	public IStatus registerAddRemove(AddRemoveDefinition definition) {
		return Status.OK_STATUS;
	}

	public IStatus unregisterAddRemove(String addRemoveId) {
		return Status.OK_STATUS;
	}

	/**
	 * Do nothing; the location for the add/remove definition is left to the platform-specific
	 * subclasses.
	 * <p>
	 * We do not store any definitions here.
	 * 
	 */
	public AddRemoveDefinition getAddRemoveDefinition(String addRemoveId) {
		return null;
	}

	/**
	 * Helper used by concrete classes to process a resource as a file on the filesystem, relative to
	 * an OSGi bundle.
	 * 
	 * @param path path of the resource within the bundle
	 * @param bundleId symbolic name of the bundle housing the resource
	 * @return the local file, or null if the resource could not be found or made local
	 */
	protected File getBundleResourceAsFile( String path, String bundleId ) {
	    // bundleId must name an installed bundle, because getBundle's result is used without a
	    // check. A missing entry inside the bundle returns null below.
	    URL shortcutBundleUrl = Platform.getBundle(bundleId).getEntry(path);
	    if (shortcutBundleUrl == null) {
	    	Logger.getLogger(AbstractShortcutServices.class.getName()).log(
					Level.SEVERE, "Could not find the resource: " + path);
	    	return null;
	    }

	    try {
	        // toFileURL makes the entry available as a local file, extracting it if needed, so the
	        // returned path can be opened directly.
	        URL fileUrl = FileLocator.toFileURL(shortcutBundleUrl);
	        return new File(fileUrl.getPath());	        
	    } catch(IOException ioe) {
	    	Logger.getLogger(AbstractShortcutServices.class.getName()).log(
					Level.SEVERE, "Could make the resource local: " + path);
	    	return null;
	    }
	}
	
	public boolean hasCoexistentProfile(String profileName) {
		return false;
	}

	/**
	 * Change the ID by which the blueprint is referred to internally.
	 * 
	 * @param from
	 * @param to
	 */
	protected void updateIDOfBlueprint(String from, String to) {
		// Reload first so the rename applies to what is on disk. Otherwise persist would write
		// back a stale map. The file is rewritten only if there was an entry to move.
		refreshIfNeeded();
        WellKnownShortcuts wks = blueprintToShortcuts.remove(from);
        if (wks != null) {
        	blueprintToShortcuts.put(to, wks);
        	persist();
        }
	}
	
	/**
	 * Store list of installed shortcuts in a file, relative to {@link #m_configurationDirectory} and
	 * under the name {@link #SHORTCUTS_PROPERTIES}; makes sure previously-persisted shortcuts are
	 * overwritten by newer-persisted ones
	 */
	protected void persist() {
		File shortcutsFile = getShortcutPersistenceFile();
		Properties properties = new SortedProperties();
		for (String id : blueprintToShortcuts.keySet()) {
			WellKnownShortcuts wks = blueprintToShortcuts.get(id);
			// Blueprints with no launch shortcuts are left out, so they disappear from the file
			// and from the map after the next load.
			if (wks.hasLaunchShortcuts()) {
				String filenames = concatFilePaths(wks.getLaunchShortcuts());
				properties.setProperty(LAUNCH_SHORTCUT_PREFIX + id, filenames);
			}
		}
		
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(shortcutsFile));
			try {
				properties.store(os, "Generated by Pulse on " + new Date());
			} finally {
				os.close();
			}
			// The timestamp is taken after the stream is closed, so this write is not mistaken for
			// an outside change by refreshIfNeeded. If storing fails, the old timestamp stays and
			// the next refresh reloads.
			shortcutsFileLastModified = shortcutsFile.lastModified();
		} catch (IOException e) {
			Logger.getLogger(AbstractShortcutServices.class.getName()).log(
					Level.SEVERE, "Could not save installed shortcuts.", e);
		}
	}

	private String concatFilePaths(Set<File> files) {
		StringBuffer filenames = new StringBuffer();
		for (File file : files) {
			// The bar goes only between paths, so two files give "/a/x|/b/y". Paths must not
			// contain "|", or they split apart on load.
			if (filenames.length() > 0) {
				filenames.append(BAR);
			}
			filenames.append(file.getAbsolutePath());
		}
		return filenames.toString();
	}
	
	/**
	 * Recover list of installed shortcuts from the shortcuts file
	 */
	protected void load() {
		// The map is created even when the file is missing or unreadable, so callers never see
		// null.
		if (blueprintToShortcuts == null) {
			blueprintToShortcuts = new HashMap<String, WellKnownShortcuts>();			
		}
		File shortcutsFile = getShortcutPersistenceFile();
		// With no file, whatever is already in memory is kept.
		if (!shortcutsFile.exists()) return;
		shortcutsFileLastModified = shortcutsFile.lastModified();
		Properties properties = new Properties();
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(shortcutsFile));
			try {
				properties.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Logger.getLogger(AbstractShortcutServices.class.getName()).log(
					Level.SEVERE, "Could not load installed shortcuts.", e);
			// On a read failure the previous map is kept and the timestamp is already updated, so
			// no retry happens until the file changes again.
			return;
		}
		// The map is replaced, so entries held only in memory are dropped.
		blueprintToShortcuts = new HashMap<String, WellKnownShortcuts>();
		boolean persist = false;
		for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String filenames = properties.getProperty(key);
			Set<File> files = splitFilenames(filenames);
			for (Iterator fit = files.iterator(); fit.hasNext();) {
				File f = (File) fit.next();
				// Shortcut files that no longer exist are dropped. The file is rewritten once,
				// after all keys are read.
				if ( !f.exists()) {
					fit.remove();
					persist = true;
				}
			}
			// Keys without the "launch." prefix are ignored, and persist does not write them back.
			if (key.startsWith(LAUNCH_SHORTCUT_PREFIX)) {
				WellKnownShortcuts wks = getWellKnownShortcuts(key.substring(LAUNCH_SHORTCUT_PREFIX.length()));
				wks.setLaunchShortcuts(files);
			}
		}
		if (persist) {
			persist();
		}
	}

	/**
	 * Refresh blueprints mapping to their shortcuts if modifications were made to the shortcuts file
	 */
	protected void refreshIfNeeded() {
		File shortcutsFile = getShortcutPersistenceFile();
		if (!shortcutsFile.exists()) return;
		// Any difference, including an older timestamp, triggers a reload. A deleted file does
		// not.
		if (shortcutsFileLastModified != shortcutsFile.lastModified()) {
			load();
		}
	}
	
	/**
	 * Split multi-valued filenames separated by a bar
	 * @param filenames
	 * @return files set for the list of filenames
	 */
	private Set<File> splitFilenames(String filenames) {
		// An empty value yields one File(""). That file does not exist, so load drops it and
		// leaves an empty set.
		String[] names = filenames.split(BAR_REGEX);
		Set<File> result = new HashSet<File>();
		for (String name : names) {
			result.add(new File(name));
		}
		return result;
	}
	
	protected File getShortcutPersistenceFile() {
		if (m_configurationDirectory == null) {
			// The directory is static and shared by all instances, so it must be set before any
			// load, persist or refresh.
			throw new IllegalStateException("setConfigurationDirectory must be called first");
		}
		return new File(m_configurationDirectory, SHORTCUTS_PROPERTIES);
	}

	/**
	 * Set up the directory where the shortcuts persistence file will reside.
	 * 
	 * @param location base location on the filesystem
	 */
	public static void setConfigurationDirectory(File location) {
		m_configurationDirectory = location;
	}

	/**
	 * Retrieve configuration directory for the platform.
	 * 
	 * @return configuration directory, or null if not set yet
	 */
	public static File getConfigurationDirectory() {
		return m_configurationDirectory;
	}

	/**
	 * Retrieve blueprint's shortcuts from some well known mapping of all shortcuts.
	 * 
	 * @param definitionId - blueprints' id
	 * @return mapping of a blueprint to all the launch shortcuts that it can generate
	 */
	protected WellKnownShortcuts getWellKnownShortcuts(String definitionId) {
		WellKnownShortcuts wellKnownShortcuts = blueprintToShortcuts.get(definitionId);
		if (wellKnownShortcuts == null) {
			wellKnownShortcuts = new WellKnownShortcuts();
			blueprintToShortcuts.put(definitionId, wellKnownShortcuts);
		}
		return wellKnownShortcuts;
	}

	protected void deleteEmptyParentDirs(Set<File> files) {
		Set<File> parents = new HashSet<File>();
		for (File f : files) {
			parents.add(f.getParentFile());
		}
		for (File dir : parents) {
			// Only existing directories with no members are removed, and only the immediate
			// parents, not directories further up.
			if ( !dir.exists()) continue;
			String[] members = dir.list();
			if (members != null && members.length > 0) continue;
			dir.delete();
		}
	}

	public File getShortcutsRootDir(String definitionId) {
		refreshIfNeeded();
		WellKnownShortcuts wellKnownShortcuts = getWellKnownShortcuts(definitionId);
		Map.Entry<File, IPath> found = null;
		Map<File, IPath> knownDirs = new HashMap<File, IPath>();
		for (File f : wellKnownShortcuts.getLaunchShortcuts()) {
			// Only shortcuts whose parent directory still exists are considered.
			if (f.getParentFile().isDirectory()) {
				IPath ap = new Path(f.getParentFile().getAbsolutePath());
				knownDirs.put(f.getParentFile(), ap);
			}
		}
		// This keeps the directory that is an ancestor of the others. For example, /a/b and /a
		// give /a. Between unrelated directories, the first one in HashMap order wins, and that
		// order is unspecified.
		for (Map.Entry<File, IPath> dirAttemp : knownDirs.entrySet()) {
			if (found == null) {
				found = dirAttemp;
			}
			if (!found.getKey().equals(dirAttemp.getKey())) {
				IPath found2compare = found.getValue();
				IPath attemp2compare = dirAttemp.getValue();
				if ( !found2compare.isPrefixOf(attemp2compare) && attemp2compare.isPrefixOf(found2compare)) {
					// attempt is an ancestor of found, so it is closer to the root
					found = dirAttemp;
				}
			}
		}
		// This is null when no shortcut has an existing parent directory.
		if (found == null) return null;
		return found.getKey();
	}

	protected boolean changedValue(String oldValue, String newValue) {
	    // Null and "" count as the same. Null to "" is unchanged, while "" to "x" and "x" to null
	    // are changes.
	    if (oldValue == null || oldValue.length() == 0) {
	    	return newValue != null && newValue.length() > 0;
	    } else {
	    	return !oldValue.equals(newValue);
	    }
	}
	
	protected boolean changedFile(String oldFileName, File newFile) {
	    // compare digests
	    if (oldFileName == null) {
	    	// Both null counts as unchanged.
	    	return newFile != null;
	    }
	    if (newFile == null) return true;
	    String oldFileSum;
	    String newFileSum;
	    try {
	    	oldFileSum = ChecksumUtil.calculateChecksum(new File(oldFileName));
	    	newFileSum = ChecksumUtil.calculateChecksum(newFile);
		} catch (IOException e) {
			// A checksum failure counts as a change, so callers rewrite instead of skipping.
			return true;
		}
	    if (oldFileSum == null) {
	    	return newFileSum != null;
	    } else {
	    	return !oldFileSum.equals(newFileSum);
	    }
	}

	protected boolean changedFile(File oldFile, byte[] newImageBytes) {
	    // compare digests
	    if (oldFile == null) {
	    	return newImageBytes != null;
	    }
	    if (newImageBytes == null) return true;
	    String oldFileSum;
	    String newFileSum;
	    try {
	    	oldFileSum = ChecksumUtil.calculateChecksum(oldFile);
	    	// The new image is checksummed from memory, with no temporary file.
	    	newFileSum = ChecksumUtil.calculateChecksum(new ByteArrayInputStream(newImageBytes));
		} catch (IOException e) {
			return true;
		}
	    if (oldFileSum == null) {
	    	return newFileSum != null;
	    } else {
	    	return !oldFileSum.equals(newFileSum);
	    }
	}

	/**
	 * Helper class with useful methods and instance fields used by undo operations of concrete
	 * implementations of {@link AbstractShortcutServices}.
	 * 
	 *
	 */
	protected abstract class FileBasedUndoShortcutsDefinition implements
			IUndoShortcutsDefinition {
		protected String blueprintId;
		protected WellKnownShortcuts originalShortcuts;
		protected Map<File,File> shortcutBackups = new HashMap<File,File>();
		protected Map<File,File[]> iconBackups = new HashMap<File,File[]>();
		public String getBlueprintId() {
			return blueprintId;
		}
		public void setBlueprintId(String blueprintId) {
			this.blueprintId = blueprintId;
		}
		public void restoreBackupShortcuts(IProgressMonitor monitor) throws IOException {
			SubMonitor smon = SubMonitor.convert(monitor, "Restoring shortcuts...", 6);
			WellKnownShortcuts existingWKS = getWellKnownShortcuts(blueprintId);
			// delete all the launch shortcuts
			SubMonitor smon2 = SubMonitor.convert(smon.newChild(1), existingWKS.getLaunchShortcuts().size());
			// Current shortcuts are deleted before the originals are restored. A path present in
			// both sets would otherwise be restored and then deleted.
			for (File f : existingWKS.getLaunchShortcuts()) {
				deleteShortcut(f);
				smon2.worked(1);
			}
			// restore the originals
			smon2 = SubMonitor.convert(smon.newChild(1), originalShortcuts.getLaunchShortcuts().size());
			for (File f : originalShortcuts.getLaunchShortcuts()) {
				restoreShortcut(f, smon2.newChild(1));
			}
			// The backup snapshot becomes the entry again and is written to the shortcuts file.
			blueprintToShortcuts.put(blueprintId, originalShortcuts);
			persist();
		}
		/**
		 * Delete a shortcut's instance, and its parent directory if that is left empty.
		 * 
		 * @param shortcut
		 * @return true if the deletion succeeded
		 */
		protected boolean deleteShortcut(File shortcut) {
			// The parent is removed only if nothing is left in it. The result reflects only the
			// shortcut's own deletion.
			boolean deleted = shortcut.delete();
			File parent = shortcut.getParentFile();
			if (parent.isDirectory()) {
				File[] allTheRest = parent.listFiles();
				if (allTheRest != null && allTheRest.length == 0) {
					parent.delete();
				}
			}
			return deleted;
		}
		protected void restoreShortcut(File wellKnownShortcut, IProgressMonitor monitor)
				throws IOException {
			// restore shortcut
			File backupShortcut = shortcutBackups.get(wellKnownShortcut);
			// The parent may have been removed by deleteShortcut when its last shortcut went, so
			// it is recreated. A backup must have been taken by backupShortcuts for this file.
			wellKnownShortcut.getParentFile().mkdirs();
			copy(backupShortcut, wellKnownShortcut);
			// scrub shortcut
			deleteShortcut(backupShortcut);
			// restore images
			File[] imagePair = iconBackups.get(wellKnownShortcut);
			// Index 0 is the icon's original location, and index 1 is its backup copy.
			if (imagePair != null) {
				// there was a previous image, restore it
				imagePair[0].getParentFile().mkdirs();
				copy(imagePair[1], imagePair[0]);
				imagePair[1].delete();
			}
		}
		protected void backupShortcut(File wellKnownShortcut, IProgressMonitor monitor) throws IOException {
			shortcutBackups.put(wellKnownShortcut, backupFile(wellKnownShortcut));
			File image = getIconForShortcut(wellKnownShortcut);
			if (image != null) {
				iconBackups.put(wellKnownShortcut, new File[] { image, backupFile(image) } );
			}
		}
		protected abstract File getIconForShortcut(File wellKnownShortcut);
		public void backupShortcuts(WellKnownShortcuts existingWks, IProgressMonitor monitor) throws IOException {
			// restoreBackupShortcuts puts this object back into the map, so it is built fresh here
			// rather than using existingWks itself.
			originalShortcuts = new WellKnownShortcuts(existingWks);
			SubMonitor smon2 = SubMonitor.convert(monitor, "Backing up shortcuts...", originalShortcuts.getLaunchShortcuts().size());
			for (File f : originalShortcuts.getLaunchShortcuts()) {
				backupShortcut(f, smon2.newChild(1));
			}
		}
		protected File backupFile(File from) throws IOException {
			// Backups are temporary files that are also removed when the JVM exits if restore
			// never deletes them.
			File wks = File.createTempFile("pulse-shortcut", "backup");
			wks.deleteOnExit();
			copy(from, wks);
			return wks;
		}
		protected void copy(File from, File to) throws IOException {
			byte[] buffer = new byte[32768];
			InputStream fis = new BufferedInputStream(new FileInputStream(from));
			try {
				// The output is opened inside the input's try, so the input is closed even if the
				// destination cannot be opened. An existing destination is overwritten.
				OutputStream fos = new BufferedOutputStream(new FileOutputStream(to));
				try {
					int read;
					// read returns -1 only at end of stream, so the loop stops only there.
					while ((read = fis.read(buffer)) >= 0) {
						fos.write(buffer, 0, read);
					}
				} finally {
					fos.close();
				}
			} finally {
				fis.close();
			}
		}
	}
}
