package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * What the client needs from the operating system: files, processes, JREs and environments.
 */
public interface IPlatformServices {

	/**
	 * Called for each file of a visited tree, children before their folder.
	 */
	interface FileVisitor {
		void handle(File file, IProgressMonitor monitor) throws InterruptedException;
	}

	/**
	 * Starts a program in a folder without waiting for it.
	 */
	void exec(File directory, List<String> command) throws IOException;

	void exec(File directory, String[] command) throws IOException;

	/**
	 * Loads the native libraries the services use, ahead of need.
	 */
	void loadLibraries();

	/**
	 * Deletes a file or a folder with everything in it.
	 * @return whether everything is gone
	 */
	boolean deleteAll(File file, IProgressMonitor monitor);

	void copyFile(File from, File to, IProgressMonitor monitor) throws IOException;

	/**
	 * Copies the content of a folder into another.
	 * @param filter chooses the files to copy; null copies all
	 */
	void copyAll(File fromDir, File toDir, FileFilter filter, IProgressMonitor monitor) throws IOException;

	void depthFirstVisit(File root, FileVisitor visitor, IProgressMonitor monitor) throws InterruptedException;

	/**
	 * @return the bytes the files under a folder take
	 */
	long calculateDiskUsage(File file);

	/**
	 * Extracts a 7-Zip archive held in part of a file.
	 */
	IStatus extract7z(File archive, long offset, long length, File toDir, IProgressMonitor monitor);

	/**
	 * @return folders of the system that must not be installed into
	 */
	List<File> getCommonDirectories();

	/**
	 * @return the JREs installed on the system, by version
	 */
	SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor monitor);

	/**
	 * @return the target environments a blueprint can be installed for on this machine
	 */
	List<EnvironmentChoice> getEnvironmentChoices(ClientBlueprint blueprint, PropertyScope scope);

	/**
	 * @return a value that tells this machine from others
	 */
	String getMachineFingerprint();
}
