package com.privavik.pulse.client.common.fileutil;

import java.io.File;

/**
 * Disk space of the volume that holds a file.
 */
public class DiskServices {

	public static class DiskSpace {
		private final long totalBytes;
		private final long totalFreeBytes;

		DiskSpace(long totalBytes, long totalFreeBytes) {
			this.totalBytes = totalBytes;
			this.totalFreeBytes = totalFreeBytes;
		}

		public long getTotalBytes() {
			return totalBytes;
		}

		public long getTotalFreeBytes() {
			return totalFreeBytes;
		}
	}

	/**
	 * Loads what disk queries need, so they work later even when this bundle's files are gone.
	 */
	public static void initialize() {
		calculateDiskspace(new File(System.getProperty("java.io.tmpdir"))); //$NON-NLS-1$
	}

	/**
	 * @param file a file or folder; the nearest existing parent is measured
	 */
	public static DiskSpace calculateDiskspace(File file) {
		File f = file.getAbsoluteFile();
		while (f != null && !f.exists())
			f = f.getParentFile();
		if (f == null)
			return new DiskSpace(0, 0);
		return new DiskSpace(f.getTotalSpace(), f.getUsableSpace());
	}
}
