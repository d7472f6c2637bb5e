/*
 * An output stream that buffers written bytes in memory until the running count passes the
 * threshold. At that point it copies them into a temporary file and keeps writing there. Write
 * everything, close, then read back through getInputStream or the data accessors. The inMemory
 * flag records which backing holds the bytes and decides how each reader and cleanup behave.
 */
package com.privavik.pulse.common.delivery.ws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LazyFileBackedBitBucket extends OutputStream {

	private int threshold = 64 * 1024;
	private int numWritten = 0;
	private boolean inMemory = true;
	private OutputStream out = new ByteArrayOutputStream();
	private File tempFile = null;

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);

		numWritten++;

		fileBackIfNeeded();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);

		numWritten += len;

		fileBackIfNeeded();
	}

	protected void fileBackIfNeeded() throws IOException, FileNotFoundException {
		// This runs after every write, but inMemory makes the spill happen once. With the default
		// threshold of 65536, writes of 40000 then 30000 bytes reach 70000, and all 70000 buffered
		// bytes move to the file.
		if (inMemory && numWritten > threshold) {
			byte[] data = ((ByteArrayOutputStream) out).toByteArray();
			tempFile = createTempFile();
			tempFile.deleteOnExit();
			out = new BufferedOutputStream(new FileOutputStream(tempFile));
			out.write(data);

			inMemory = false;
		}
	}

	protected File createTempFile() throws IOException {
		return File.createTempFile("backed-array", ".bin");
	}

	@Override
	public void close() throws IOException {
		// While the data is in memory there is nothing to release. Closing the file stream flushes
		// the buffered bytes so that a later read sees all of them.
		if (!inMemory) {
			out.close();
		}
	}
	
	public int getLength() {
		return numWritten;
	}
	
	/**
	 * This getter is only usable while the data is still in memory; after a spill, out is a file
	 * stream and the cast no longer holds.
	 */
	public byte[] getDataInMemory() {
		return ((ByteArrayOutputStream)out).toByteArray();
	}
	
	public File getDataOnDisk() {
		return tempFile;
	}
	
	public InputStream getInputStream() throws IOException {
		if (inMemory) {
			return new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray());
		}
		// reading the file-backed data removes the temp file once closed
		return new BufferedInputStream(new FileInputStream(tempFile)) {
			public void close() throws IOException {
				super.close();
				tempFile.delete();
			};
		};
	}
	
	public void cleanup() {
		if (!inMemory) {
			tempFile.delete();
		}
	}
}
