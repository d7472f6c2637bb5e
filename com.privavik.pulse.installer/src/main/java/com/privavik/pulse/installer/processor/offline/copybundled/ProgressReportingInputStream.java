/*
 * Wraps an input stream and turns bytes read or skipped into monitor work units, carrying leftover
 * bytes between calls so that many small reads still add up.
 */
package com.privavik.pulse.installer.processor.offline.copybundled;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports one unit of work to the monitor per bytesPerUnit bytes read.
 */
public class ProgressReportingInputStream extends FilterInputStream {

	private final IProgressMonitor monitor;
	private final int bytesPerUnit;
	private long pending;

	public ProgressReportingInputStream(InputStream in, IProgressMonitor monitor, int bytesPerUnit) {
		super(in);
		this.monitor = monitor;
		this.bytesPerUnit = bytesPerUnit;
	}

	/**
	 * Example with bytesPerUnit 1024: pending 1000 plus a read of 2100 gives 3100, so worked(3) is
	 * reported and 28 bytes stay pending. Counts of zero and the end-of-stream -1 are ignored.
	 */
	private void report(long count) {
		if (count > 0) {
			pending += count;
			if (pending >= bytesPerUnit) {
				monitor.worked((int) (pending / bytesPerUnit));
				pending %= bytesPerUnit;
			}
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		report(b < 0 ? 0 : 1);
		return b;
	}

	/**
	 * FilterInputStream.read(byte[]) calls this method, so whole-array reads are counted too.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		report(count);
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		long count = super.skip(n);
		report(count);
		return count;
	}
}
