/*
 * Registers a JVM shutdown hook that removes a directory tree when the process exits. run() keeps
 * a work list whose head is always the next path. An unvisited, non-empty directory puts its
 * children in front of itself and is retried after them, so contents are deleted before their
 * folder.
 */
package com.privavik.pulse.tools.installer.builder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteDirectoryOnShutdown extends Thread {

	private File directoryToDelete;

	public static final void addDirectoryToDeleteOnShutdown(File directoryToDelete) {
		Runtime.getRuntime().addShutdownHook(new DeleteDirectoryOnShutdown(directoryToDelete));
	}
	
	private DeleteDirectoryOnShutdown(File directoryToDelete) {
		super();
		this.directoryToDelete = directoryToDelete;
	}
	
	@Override
	public void run() {
		List<File> remainingFilesToDelete = new ArrayList<File>();
		Set<File> encounteredDirectories = new HashSet<File>();
		remainingFilesToDelete.add(directoryToDelete);
		
		while (!remainingFilesToDelete.isEmpty()) {
			File file = remainingFilesToDelete.iterator().next();
			if (file.exists()) {
				// encounteredDirectories keeps a directory from being expanded twice, so one that
				// stays non-empty is tried once and then dropped.
				if (file.isDirectory() && !encounteredDirectories.contains(file)) {
					encounteredDirectories.add(file);
					File[] children = file.listFiles();
					if (children != null && children.length > 0) {
						remainingFilesToDelete.addAll(0, Arrays.asList(children));
						continue;
					}
					
				}
				// The delete result is ignored; the path is removed from the list either way, so
				// the loop always advances.
				file.delete();
			}
			
			remainingFilesToDelete.remove(file);
		}		
	}
}
