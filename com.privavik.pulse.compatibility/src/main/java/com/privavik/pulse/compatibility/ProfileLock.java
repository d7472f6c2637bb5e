package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A lock that a process holds on an installation folder while it uses it. Each holder keeps its own
 * lock file in the folder's <code>.locks</code> directory, so a holder can tell whether any other
 * process holds the folder too.
 */
public class ProfileLock {

	private static final String LOCK_DIR = ".locks";

	private final File file;
	private final RandomAccessFile raf;
	private final FileLock lock;

	private ProfileLock(File file, RandomAccessFile raf, FileLock lock) {
		this.file = file;
		this.raf = raf;
		this.lock = lock;
	}

	/**
	 * Takes a lock on the folder, trying the given number of times.
	 */
	public static ProfileLock getProfileLock(File folder, int attempts) throws LockFailedException {
		IOException failure = null;
		for (int i = 0; i < Math.max(1, attempts); i++) {
			try {
				File dir = new File(folder, LOCK_DIR);
				dir.mkdirs();
				File file = File.createTempFile("holder", ".lock", dir);
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				FileLock lock;
				try {
					lock = raf.getChannel().tryLock();
				} catch (IOException e) {
					raf.close();
					file.delete();
					throw e;
				}
				if (lock != null)
					return new ProfileLock(file, raf, lock);
				raf.close();
				file.delete();
			} catch (IOException e) {
				failure = e;
			}
		}
		throw new LockFailedException("Cannot lock " + folder, failure);
	}

	/**
	 * Checks that no other process holds a lock on the same folder; stale lock files are removed.
	 */
	public OnlyLockResult verifyOnlyLock() {
		int others = 0;
		File[] files = file.getParentFile().listFiles();
		for (File other : files == null ? new File[0] : files) {
			if (other.equals(file))
				continue;
			try (RandomAccessFile r = new RandomAccessFile(other, "rw"); FileChannel channel = r.getChannel()) {
				FileLock probe = channel.tryLock();
				if (probe == null) {
					others++;
				} else {
					probe.release();
					other.delete();
				}
			} catch (OverlappingFileLockException e) {
				others++;
			} catch (IOException e) {
				others++;
			}
		}
		return new OnlyLockResult(others);
	}

	public void release() {
		try {
			lock.release();
			raf.close();
		} catch (IOException e) {
			// the file is removed all the same
		}
		file.delete();
	}
}
