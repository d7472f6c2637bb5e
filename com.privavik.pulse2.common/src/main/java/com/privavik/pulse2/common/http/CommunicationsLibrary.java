package com.privavik.pulse2.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A way of opening connections, registered under an id.
 */
public abstract class CommunicationsLibrary {

	private final String id;

	protected CommunicationsLibrary(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * @return the id of the protocol client provider extension that goes with this library (the
	 *         library's own id)
	 */
	public String getMaynstallClientId() {
		return id;
	}

	/**
	 * Opens the location for reading with the given settings.
	 */
	public abstract InputStream getContents(URI location, AbstractConnectionSettings settings, long offset,
			IProgressMonitor monitor) throws IOException;
}
