package com.privavik.pulse2.tools.brandinstalls.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Reports the bytes read to a monitor whose work is the stream's length; closing the stream
 * completes the monitor. Cancelling the monitor stops further reads.
 */
public class MonitorInputStream extends FilterInputStream {

	private final SubMonitor monitor;

	public MonitorInputStream(InputStream in, IProgressMonitor monitor, int length) {
		super(in);
		this.monitor = SubMonitor.convert(monitor, Math.max(length, 1));
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0)
			worked(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0)
			worked(count);
		return count;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			monitor.done();
		}
	}

	private void worked(int count) {
		if (monitor.isCanceled())
			throw new OperationCanceledException();
		monitor.worked(count);
	}
}
