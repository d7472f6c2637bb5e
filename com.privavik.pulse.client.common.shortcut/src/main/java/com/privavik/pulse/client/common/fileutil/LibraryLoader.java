package com.privavik.pulse.client.common.fileutil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

/**
 * Loads a native library shipped in a bundle (under os/&lt;os&gt;/&lt;arch&gt;/ or at its root),
 * else the system's library of that name. Subclasses do the loading, so the library belongs to
 * their class loader.
 */
public abstract class LibraryLoader {

	private final Bundle bundle;

	public LibraryLoader(Bundle bundle) {
		this.bundle = bundle;
	}

	protected abstract void systemLoadLibrary(String library) throws UnsatisfiedLinkError;

	protected abstract void systemLoad(String filename) throws UnsatisfiedLinkError;

	public void loadLibrary(String library) throws UnsatisfiedLinkError {
		String fileName = System.mapLibraryName(library);
		String[] candidates = { "os/" + System.getProperty("os.name").toLowerCase() + '/' + System.getProperty("os.arch") + '/' + fileName, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				fileName };
		for (String candidate : candidates) {
			URL entry = bundle == null ? null : bundle.getEntry(candidate);
			if (entry == null)
				continue;
			try {
				systemLoad(new File(FileLocator.toFileURL(entry).getPath()).getAbsolutePath());
				return;
			} catch (IOException e) {
				// try the next place
			}
		}
		systemLoadLibrary(library);
	}
}
