/*
 * A file input stream that deletes its own source file when it is closed; the stream is closed
 * first, so the file is no longer held open when the delete runs.
 */
package com.privavik.pulse.common.delivery.ws;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DeleteFileOnCloseInputStream extends FileInputStream {

	private File toDelete;

	public DeleteFileOnCloseInputStream(File toDelete)
			throws FileNotFoundException {
		super(toDelete);
		this.toDelete = toDelete;
	}

	@Override
	public void close() throws IOException {
		super.close();
		toDelete.delete();
	}
}
