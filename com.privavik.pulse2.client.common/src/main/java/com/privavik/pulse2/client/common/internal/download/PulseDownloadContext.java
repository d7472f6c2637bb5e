package com.privavik.pulse2.client.common.internal.download;

import java.io.File;
import java.io.IOException;

import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;

/**
 * Where one download goes: a temporary file, with the size expected and the descriptor being
 * fetched.
 */
public class PulseDownloadContext {

	private final String name;
	private final boolean keepFile;
	private File file;
	private long expectedSize;
	private IArtifactDescriptor descriptor;

	/**
	 * @param keepFile whether the file stays when the program exits
	 */
	public PulseDownloadContext(String name, boolean keepFile) {
		this.name = name;
		this.keepFile = keepFile;
	}

	public synchronized File getFile() throws IOException {
		if (file == null) {
			file = File.createTempFile("download", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!keepFile)
				file.deleteOnExit();
		}
		return file;
	}

	public String getName() {
		return name;
	}

	public long getExpectedSize() {
		return expectedSize;
	}

	public void setExpectedSize(long expectedSize) {
		this.expectedSize = expectedSize;
	}

	public IArtifactDescriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(IArtifactDescriptor descriptor) {
		this.descriptor = descriptor;
	}
}
