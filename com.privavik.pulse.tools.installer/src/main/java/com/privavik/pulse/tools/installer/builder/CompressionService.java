/*
 * Packs the contents of a build directory into a zip or a gzip-compressed tar archive. Both
 * methods walk the tree with discoverFiles, drop the root itself, and count one progress unit per
 * regular file. They name each entry by its path relative to the root, with forward slashes. The
 * tar variant nests everything under a top folder named after the target file without its last
 * extension, and it can mark listed files executable.
 */
package com.privavik.pulse.tools.installer.builder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class CompressionService {

	/**
	 * Creates the target's parent folders. Directory entries carry a trailing slash and no data,
	 * and progress is marked done even when copying fails.
	 */
	public static void compressZip(File target, File buildDir, SubMonitor progressMonitor) throws Exception {
		List<File> files = new ArrayList<File>();
		discoverFiles(buildDir, files);
		files.remove(buildDir);
		
		progressMonitor.beginTask("compressing", files.size());		
		target.getParentFile().mkdirs();
		ZipOutputStream stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));	
		try {
			byte [] buffer = new byte[16384];
			for (File file : files)
			{
				String name = buildName(file, buildDir, "");
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(file.lastModified());
				if (file.isDirectory()) {
					stream.putNextEntry(entry);
					stream.closeEntry();
				}
				else {
					entry.setSize(file.length());
					stream.putNextEntry(entry);
					InputStream in = new BufferedInputStream(new FileInputStream(file));
					try {
						int red;
						// Copies in 16 KB chunks until read returns -1; the entry size was set
						// beforehand from the file length.
						while ((red = in.read(buffer)) >= 0) {
							stream.write(buffer, 0, red);
						}
					}
					finally {
						in.close();
					}
					progressMonitor.worked(1);
					stream.closeEntry();
				}						
			}
		} finally {
			progressMonitor.done();
			stream.close();
		}
	}
	
	public static void compressTgz(File target, File buildDir, Set<String> executableFiles, IProgressMonitor progressMonitor) throws Exception {
		List<File> files = new ArrayList<File>();
		discoverFiles(buildDir, files);
		files.remove(buildDir);
		
		progressMonitor.beginTask("compressing", files.size());
		
		String baseDirName = target.getName();
		// A target named app.tgz gives the top folder app/. A name with no dot makes lastIndexOf
		// return -1, and substring then throws.
		baseDirName = baseDirName.substring(0, baseDirName.lastIndexOf('.')) + "/";
		TarOutputStream stream = new TarOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(target))));
		// GNU long-name mode allows entry paths longer than the classic 100-character tar name
		// field.
		stream.setLongFileMode(TarOutputStream.LONGFILE_GNU);
		try {
			stream.putNextEntry(new TarEntry(baseDirName));
							
			byte [] buffer = new byte[16384];
			for (File file : files)
			{
				String name = buildName(file, buildDir, baseDirName);
				TarEntry entry = new TarEntry(name);
				entry.setModTime(file.lastModified());
				if (file.isDirectory()) {
					stream.putNextEntry(entry);
					stream.closeEntry();
				}
				else {
					entry.setSize(file.length());
					// executableFiles is matched against the path without the top folder, such as
					// bin/run.sh. A match gets mode 0100755, a regular file that all can read and
					// execute.
					if (executableFiles.contains(buildName(file, buildDir, "")))
						entry.setMode(0100755);
					
					stream.putNextEntry(entry);
					InputStream in = new BufferedInputStream(new FileInputStream(file));
					try {
						int red;
						while ((red = in.read(buffer)) >= 0) {
							stream.write(buffer, 0, red);
						}
					}
					finally {
						in.close();
					}
					
					progressMonitor.worked(1);
					stream.closeEntry();
				};
			}
		} finally {
			progressMonitor.done();
			stream.close();
		}
	}
	
	private static String buildName(File file, File baseDir, String extraPrefixInPath) {
		// Cuts the root path and its separator from the absolute path, so the file must lie under
		// baseDir. Directories get a trailing slash, which marks archive directory entries.
		String name = file.getAbsolutePath().substring(baseDir.getAbsolutePath().length() + 1);
		if (file.isDirectory()) {
			name = name + "/";
		}
		return (extraPrefixInPath + name).replace('\\', '/');	
	}
	
	private static void discoverFiles(File baseFolder, List<File> files) {
		// Adds each path before its children, so every folder precedes its contents in the
		// archive.
		files.add(baseFolder);
		if (baseFolder.isDirectory()) {
			for (File file : baseFolder.listFiles()) {
				discoverFiles(file, files);
			}
		}
	}
}
