/*
 * Copies and reads byte streams through a buffer, optionally reporting progress to an Eclipse
 * monitor; the overloads without a buffer allocate one of BUFFER_SIZE bytes and delegate to the
 * buffer-taking ones.
 */
package com.privavik.pulse2.common.util;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stream helpers. The streams are left open.
 */
public class StreamServices {

	public static final int BUFFER_SIZE = 8192;

	/** Discards what is written to it. */
	public static final OutputStream DEV_NULL_OUTPUTSTREAM = OutputStream.nullOutputStream();

	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, new byte[BUFFER_SIZE]);
	}

	/**
	 * Reads until end of stream and returns the byte count; an empty stream gives 0 and writes
	 * nothing.
	 */
	public static long copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	public static long copy(InputStream in, OutputStream out, IProgressMonitor monitor) throws IOException {
		return copy(in, out, new byte[BUFFER_SIZE], monitor);
	}

	/** Reports each byte copied as one unit of work; stops with InterruptedIOException when cancelled. */
	public static long copy(InputStream in, OutputStream out, byte[] buffer, IProgressMonitor monitor) throws IOException {
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			// Cancellation is checked after a read but before the write, so the bytes just read
			// are dropped.
			if (monitor.isCanceled())
				throw new InterruptedIOException();
			out.write(buffer, 0, read);
			monitor.worked(read);
			total += read;
		}
		return total;
	}

	public static long copy(File from, OutputStream out) throws IOException {
		// Delegates to Files.copy, which returns the number of bytes copied.
		return Files.copy(from.toPath(), out);
	}

	/**
	 * Reads exactly bytes.length bytes.
	 * @throws EOFException when the stream ends first
	 */
	public static void fill(InputStream in, byte[] bytes) throws IOException {
		int done = 0;
		while (done < bytes.length) {
			// A read may return fewer bytes than asked, so the offset moves on: with 10 bytes
			// wanted, reads of 6 then 4 fill the array.
			int read = in.read(bytes, done, bytes.length - done);
			if (read == -1)
				throw new EOFException();
			done += read;
		}
	}

	public static byte[] readFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
