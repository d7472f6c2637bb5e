/*
 * Holds the client's network state in static fields guarded by the class lock: the server URI, the
 * active and last-known-good connection settings, the libraries registered by id, and an optional
 * contributor of direct hosts. Every getContents overload opens file URIs directly and anything
 * else through a library: the one passed in, else the settings' library, else the active one.
 * getContentsWithResume reads a whole location, retrying from the byte where a failed transfer
 * stopped. The native library is registered in the static initializer, so getActiveLibrary has a
 * result before initialize is ever called.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The client's network state: the server it talks to, the active connection settings and the
 * libraries that open connections.
 */
public class CommunicationsServices {

	public static final String SERVER_URL = "com.privavik.pulse.common.server.url"; //$NON-NLS-1$
	public static final String FALLBACK_SERVER_URL = "com.privavik.pulse.common.server.fallback.url"; //$NON-NLS-1$

	private static final Map<String, CommunicationsLibrary> libraries = new HashMap<String, CommunicationsLibrary>();
	private static URI activeServerURI;
	private static AbstractConnectionSettings activeSettings;
	private static AbstractConnectionSettings lastKnownGoodSettings;
	private static IDirectHostsContributor directHostsContributor;

	static {
		// Registering the native library at class load means its id can be looked up from the
		// start; initialize can later replace it with a library of the same id.
		CommunicationsLibrary nativeLibrary = new NativeCommunicationsLibrary();
		libraries.put(nativeLibrary.getId(), nativeLibrary);
	}

	public static synchronized void initialize(URI serverURI, CommunicationsLibrary library, boolean useLastKnownGood) {
		activeServerURI = serverURI;
		// A library whose id is already registered replaces the earlier one.
		if (library != null)
			libraries.put(library.getId(), library);
		// Passing false drops the last known good settings; true keeps them.
		if (!useLastKnownGood)
			lastKnownGoodSettings = null;
	}

	public static synchronized CommunicationsLibrary getLibrary(String id) {
		return libraries.get(id);
	}

	public static synchronized CommunicationsLibrary getActiveLibrary() {
		// With no active settings, this falls back to the native library.
		return activeSettings != null ? activeSettings.getLibrary() : libraries.get(NativeCommunicationsLibrary.ID);
	}

	private static URI uriProperty(String name) {
		String value = System.getProperty(name);
		try {
			// An absent property and a malformed URI both give null instead of an exception.
			return value == null ? null : new URI(value);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public static synchronized URI getActiveServerURI() {
		// A URI set explicitly wins; otherwise the system property is read again on each call, so
		// a later System.setProperty, such as the command line's server file loading, takes
		// effect.
		return activeServerURI != null ? activeServerURI : uriProperty(SERVER_URL);
	}

	public static synchronized void setActiveServerURI(URI serverURI) {
		activeServerURI = serverURI;
	}

	/**
	 * Not synchronized, because it reads only a system property.
	 */
	public static URI getFallbackServerURI() {
		return uriProperty(FALLBACK_SERVER_URL);
	}

	public static synchronized AbstractConnectionSettings getActiveSettings() {
		return activeSettings;
	}

	public static void setActiveConnectionSettings(AbstractConnectionSettings settings) {
		setActiveConnectionSettings(settings, true);
	}

	/**
	 * @param remember whether these settings become the last known good ones
	 */
	public static synchronized void setActiveConnectionSettings(AbstractConnectionSettings settings, boolean remember) {
		activeSettings = settings;
		// With remember false, the active settings change while the last known good settings stay
		// as they were.
		if (remember)
			lastKnownGoodSettings = settings;
	}

	public static synchronized AbstractConnectionSettings getLastKnownGoodConnectionSettings() {
		return lastKnownGoodSettings;
	}

	public static synchronized boolean hasDirectHostsDelegate() {
		return directHostsContributor != null;
	}

	public static synchronized void setDirectHostsContributor(IDirectHostsContributor contributor) {
		directHostsContributor = contributor;
	}

	public static synchronized boolean isDirectHost(String host) {
		// Without a contributor, no host counts as direct.
		return directHostsContributor != null && directHostsContributor.isDirectHost(host);
	}

	public static InputStream getContents(URI location, IProgressMonitor monitor) throws IOException {
		// Uses the settings active at call time; if there are none, the active library is given
		// null settings.
		return getContents(location, getActiveSettings(), null, monitor);
	}

	public static InputStream getContents(URI location, AbstractConnectionSettings settings, IProgressMonitor monitor)
			throws IOException {
		return getContents(location, settings, null, monitor);
	}

	/**
	 * Opens a location for reading: a file directly, anything else through the settings' library.
	 * @param library the library to use instead of the settings' one, or null
	 */
	public static InputStream getContents(URI location, AbstractConnectionSettings settings, CommunicationsLibrary library,
			IProgressMonitor monitor) throws IOException {
		// A file URI bypasses both settings and library; new File(URI) requires an absolute,
		// hierarchical file URI.
		if ("file".equalsIgnoreCase(location.getScheme())) //$NON-NLS-1$
			return new FileInputStream(new File(location));
		if (library == null)
			library = settings != null ? settings.getLibrary() : getActiveLibrary();
		// Always reads from offset 0, and a null monitor is replaced by a NullProgressMonitor.
		return library.getContents(location, settings, 0, monitor == null ? new NullProgressMonitor() : monitor);
	}

	/**
	 * Reads a location whole; a broken transfer is resumed from where it stopped, a few times.
	 */
	public static InputStream getContentsWithResume(URI location, IProgressMonitor monitor) throws IOException {
		// The buffer keeps bytes across attempts, and each retry asks for the content from
		// out.size(). For example, if 4000 bytes arrive before a failure, the second attempt
		// requests offset 4000 and appends the rest.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		IOException last = null;
		// Three attempts in all; after the third failure, the last exception is thrown.
		for (int attempt = 0; attempt < 3; attempt++) {
			// The active library and settings are read again on each attempt.
			try (InputStream in = getActiveLibrary().getContents(location, getActiveSettings(), out.size(), monitor)) {
				in.transferTo(out);
				return new java.io.ByteArrayInputStream(out.toByteArray());
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}
}
