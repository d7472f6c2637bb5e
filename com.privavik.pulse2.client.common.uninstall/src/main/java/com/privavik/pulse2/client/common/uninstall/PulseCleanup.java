package com.privavik.pulse2.client.common.uninstall;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class PulseCleanup {

	/** Time to wait in between retries, multiplied by the retry number (i.e. 1 to 7) */
	private static final long RETRY_SLEEP = 5000;

	/** Number of attempts made to delete a file */
	private static final int RETRY_COUNT = 8;

	public static void main(String[] arguments) throws IOException {
		Logger logger = getLogger();
		logger.info("Starting Pulse cleanup.");

		if (arguments.length == 0) {
			logger.severe("No files were specified; exiting.");
			return;
		}

		try {
			// Waits one RETRY_SLEEP (5 s) before any deletion; an interrupt only ends the wait
			// early.
			Thread.sleep(RETRY_SLEEP);
		} catch (InterruptedException e) {
		}

		// Sort the files in the order descendants will be visited before their
		// ancestors
		Comparator descendantFirstComparator = createDescendantFilesFirstComparator();
		// The set also drops duplicate arguments, since compare returns 0 only for equal paths.
		SortedSet files = new TreeSet(descendantFirstComparator);
		for (String name : arguments) {
			File file = new File(name);
			files.add(file);
		}

		// Delete all the files, retrying when necessary; also populate the
		// parent directories
		SortedSet directories = new TreeSet(descendantFirstComparator);
		for (File file : (SortedSet<File>) files) {
			if (deleteWithRetries(file, logger)) {
				File parent = file.getParentFile();
				if (parent != null) {
					// Only parents of deleted files are collected, sorted the same way so that
					// nested parents are tried before their ancestors.
					directories.add(parent);
				}
				logger.info("Deleted: " + file);
			} else {
				logger.severe("Failed to delete: " + file);
			}
		}

		// Delete directories if empty, retrying when necessary
		for (File directory : (SortedSet<File>) directories) {
			// A missing or non-directory path lists as null, counts as empty, and delete() then
			// reports success.
			if (isEmpty(directory)) {
				if (deleteWithRetries(directory, logger)) {
					logger.info("Deleted empty parent directory: " + directory);
				} else {
					logger.severe("Failed to delete empty parent directory: " + directory);
				}
			} else {
				logger.info("Parent directory not empty; skipping: " + directory);
			}
		}

		logger.info("Pulse cleanup complete.");
	}

	private static boolean isEmpty(File directory) {
		File[] files = directory.listFiles();
		return files == null || files.length == 0;
	}

	private static boolean deleteWithRetries(File file, Logger logger) throws IOException {
		logger.info("Making attempt 1 of " + RETRY_COUNT + " to delete " + file);
		if (delete(file)) {
			return true;
		}
		int count = 0;
		// Runs 7 retries with count 1..7, so attempts 2..8 wait 5, 10, ... 35 s, which is 140 s in
		// all before giving up.
		while (count++ < RETRY_COUNT - 1) {
			try {
				Thread.sleep(RETRY_SLEEP * count);
			} catch (InterruptedException e) {
			}
			logger.warning("Making attempt " + (count + 1) + " of " + RETRY_COUNT + " to delete " + file);
			if (delete(file)) {
				return true;
			}
		}
		return false;
	}

	private static boolean delete(File file) throws IOException {
		if (!file.exists()) {
			// Pretend it was deleted
			return true;
		}

		if (file.isFile()) {
			// Success means the path is gone afterwards, not only that delete() returned true.
			return file.delete() && !file.exists();
		}

		File[] children = file.listFiles();
		if (children == null || children.length == 0) {
			return file.delete() && !file.exists();
		}

		for (int i = 0; i < children.length; i++) {
			// Results are ignored here; whatever remains is listed again below.
			delete(children[i]);
		}

		children = file.listFiles();
		if (children != null && children.length > 0) {
			deleteWithBash(children);
		}

		// Leftover children count as a failed attempt, even if removed above
		if (children == null || children.length == 0) {
			return file.delete() && !file.exists();
		}

		return false;
	}

	private static void deleteWithBash(File[] files) throws IOException {
		for (File file : files) {
			ProcessBuilder pb = new ProcessBuilder();
			// Without -r, rm leaves directories in place; its exit status is not checked.
			pb.command("/bin/rm", file.getAbsolutePath());
			try {
				pb.start().waitFor();
			} catch (Exception e) {
				Logger.getLogger("pulse.cleanup").log(Level.SEVERE, "Unexpected error found while deleting " + file.getAbsolutePath(), e);
			}
		}
	}

	private static Comparator<File> createDescendantFilesFirstComparator() {
		return new Comparator<File>() {
			private boolean isAncestor(File ancestor, File file) {
				// Paths could be normalised first.
				if (ancestor.equals(file)) {
					return false;
				}
				File x = file.getParentFile();
				while (x != null) {
					if (ancestor.equals(x)) {
						return true;
					}
					x = x.getParentFile();
				}
				return false;
			}

			@Override
			public int compare(File file1, File file2) {
				if (isAncestor(file1, file2)) {
					// file1 is an ancestor of file2, so file2 should come
					// first
					return 1;
				}

				if (isAncestor(file2, file1)) {
					// file2 is an ancestor of file1, so file1 should come
					// first
					return -1;
				}

				// Paths are not descendants; fall back to simple sorting order
				return file1.compareTo(file2);
			}
		};
	}

	private static Logger getLogger() throws IOException {
		Logger logger = Logger.getLogger("pulse.cleanup");
		File logFile = File.createTempFile("pulse-cleanup-", "log");
		logFile.delete();
		// The temp file only supplies a unique name and is removed so the handler creates it;
		// output rotates over 3 files of at most 512 KiB.
		FileHandler handler = new FileHandler(logFile.getAbsolutePath(), 524288, 3);
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
		logger.setLevel(Level.FINEST);
		// Keeps records out of the parent handlers, so they go only to the log file.
		logger.setUseParentHandlers(false);
		return logger;
	}
}
