/*
 * Wraps a plugin file and reads its plugin.xml descriptor on demand to supply a software name and
 * a version. The first call to getSoftwareName or getVersion runs populateData. It loads the
 * descriptor straight from a .jar file, or else unzips the file into a temporary directory. It
 * then finds the plugin root by its lib folder, loads the descriptor there and deletes the copy.
 * Files sort by name alone, ignoring case.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.secure.jetbrains.plugin.inspector.PluginManagerCore;
import com.privavik.secure.jetbrains.plugin.inspector.model.PluginNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.NullProgressMonitor;

public class JetbrainsContentsFile implements Comparable<JetbrainsContentsFile> {
	private File file;
	private String softwareName;
	private String version;
	private PluginNode descriptor;
	
	/**
	 * Changing the file does not clear a name, version or descriptor already read from the
	 * previous file.
	 */
	public void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * Everything but the name is ignored. Two files of the same name in different folders
	 * therefore compare equal, and a sorted set keeps only one of them.
	 */
	public int compareTo(JetbrainsContentsFile other) {
		if (this == other)
			return 0;
		int cmp;
		if ((cmp = getFilename().compareToIgnoreCase(other.getFilename())) != 0)
			return cmp;
		return 0;
	}

	public JetbrainsContentsFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file.getAbsoluteFile();
	}

	public String getFilename() {
		return file.getName();
	}

	public String getFileSizeAsString() {
		long len = file.length();
		if (len > 1024 * 1024) {
			int mb = (int) (len / (1024 * 1024));
			return MessageFormat.format("{0,number,#} MB", mb);
		}
		if (len > 1024) {
			int kb = (int) (len / 1024);
			return MessageFormat.format("{0,number,#} KB", kb);
		}
		return MessageFormat.format("{0,number,#} bytes", len);
	}

	public String getSoftwareName() {
		// The name stays null when no descriptor is found, so every later call runs populateData
		// again, including any extraction.
		if (softwareName == null)
			populateData();
		return softwareName;
	}

	public String getVersion() {
		if (version == null)
			populateData();
		return version;
	}

	private void populateData() {
		// Only a regular file is read. A name ending in lowercase ".jar" goes straight to the
		// descriptor loader, and any other name is treated as a zip archive. On the archive path
		// any exception is swallowed and the fields stay unset.
		if (file.isFile()) {
			if (file.getName().endsWith(".jar"))
				descriptor = PluginManagerCore.loadDescriptor(file,
						"plugin.xml");
			else {
				try {
					File tempDir = extractedFile();
					try {
						// Without a temp directory no root search runs, and the descriptor keeps
						// its previous value.
						File rootDir = tempDir != null ? getRootDir(tempDir) : null;
						if (rootDir != null && rootDir.isDirectory()) {
							descriptor = PluginManagerCore.loadDescriptor(rootDir,
									"plugin.xml");
						}
					} finally {
						// Removes the whole extracted copy once the descriptor has been read or failed.
						if (tempDir != null)
							PlatformServices.getInstance().deleteAll(tempDir,
									new NullProgressMonitor());
					}
				} catch (Exception ignore) {
				}
			}
			if (descriptor != null) {
				softwareName = descriptor.getName();
				version = descriptor.getVersion();
			}
		}
	}

	// extract contents of archive into a directory
	private File extractedFile() throws IOException {
		ZipInputStream zipinputstream = null;
		zipinputstream = new ZipInputStream(new BufferedInputStream(
				new FileInputStream(file)));
		ZipEntry zipentry;
		// The returned path serves as the extraction root, and every accepted entry is written
		// beneath it.
		File rootDir = DeliveryDataService.getInstance()
				.createTempFile("jetbrains-library-descriptor-import-", "",
						true);
		try {
			// One 1 MB buffer is reused for every entry.
			byte[] buf = new byte[1024 * 1024];
			// The trailing separator stops a sibling path whose name merely begins with the root's
			// name from passing the prefix check.
			String rootPath = rootDir.getCanonicalPath() + File.separator;

			while ((zipentry = zipinputstream.getNextEntry()) != null) {
				String entryName = zipentry.getName();
				File newFile = new File(rootDir, entryName);
				// skip entries that would land outside the extraction directory
				if (!newFile.getCanonicalPath().startsWith(rootPath))
					continue;
				if (zipentry.isDirectory()) {
					newFile.mkdirs();
					continue;
				}
				// Parent folders are created here because an archive need not list a directory
				// entry before the files inside it.
				newFile.getParentFile().mkdirs();
				unzipToFile(zipentry, zipinputstream, buf, newFile);
			}
		} finally {
			// Closing in finally releases the archive even when an entry fails, and the exception
			// still reaches populateData.
			zipinputstream.close();
		}
		return rootDir;
	}

	/**
	 * Looks for a folder named lib, ignoring case, first directly in the root and then one level
	 * down. A lib folder in the root returns the root, and one a level down returns the child that
	 * holds it. Example: an archive containing myplugin/lib/a.jar returns root/myplugin. The first
	 * match in listFiles order wins, and with no match the root itself is returned.
	 */
	private File getRootDir(File rootDir) {
		if (rootDir.isDirectory()) {
			for (File child : rootDir.listFiles()) {
				if (child.isDirectory()) {
					if (child.getName().equalsIgnoreCase("lib")) //$NON-NLS-1$
						return rootDir;
					for (File subchild : child.listFiles()) {
						if (subchild.isDirectory())
							if (subchild.getName().equalsIgnoreCase("lib")) //$NON-NLS-1$
								return child;
					}
				}
			}
		}
		return rootDir;
	}

	private static void unzipToFile(ZipEntry zipentry,
			ZipInputStream zipinputstream, byte[] buf, File newFile)
			throws FileNotFoundException, IOException {
		int len;
		FileOutputStream fos2 = new FileOutputStream(newFile);
		BufferedOutputStream bos2 = new BufferedOutputStream(fos2, 1024 * 1024);
		try {
			// read returns -1 at the end of the current entry, not of the whole archive, so each
			// call copies exactly one entry.
			while ((len = zipinputstream.read(buf)) != -1) {
				bos2.write(buf, 0, len);
			}
		} finally {
			bos2.flush();
			bos2.close();
		}
		// The extracted copy takes the entry's stored timestamp.
		newFile.setLastModified(zipentry.getTime());

	}

	/**
	 * Null until getSoftwareName or getVersion has run populateData and a descriptor was found.
	 */
	public PluginNode getDescriptor() {
		return descriptor;
	}

}
