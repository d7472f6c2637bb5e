/*
 * Opens connections with the JDK's URLConnection. It picks an HTTP proxy from the settings and
 * applies connect and read timeouts. For a nonzero offset it requests a byte range, and it skips
 * bytes itself when the server sends the whole body instead.
 */
package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Opens connections with the JDK's URLConnection.
 */
public class NativeCommunicationsLibrary extends CommunicationsLibrary {

	public static final String ID = "com.privavik.pulse2.common.http.native"; //$NON-NLS-1$

	/**
	 * In milliseconds, used for both the connect and the read timeout: 30 seconds normally, 3
	 * minutes when the settings ask for extended timeouts.
	 */
	private static final int TIMEOUT = 30000;
	private static final int EXTENDED_TIMEOUT = 180000;

	public NativeCommunicationsLibrary() {
		super(ID);
	}

	/**
	 * @param proxy the proxy to go through, or null for the JVM's choice
	 * @param userAgent sent as User-Agent unless null
	 */
	public static URLConnection openConnection(URL url, IProxyData proxy, String userAgent, boolean extendedTimeouts)
			throws IOException {
		URLConnection connection;
		// A proxy without a host counts as none, and a chosen proxy is always used as an HTTP
		// proxy whatever its type.
		if (proxy != null && proxy.getHost() != null)
			connection = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
		else
			connection = url.openConnection();
		int timeout = extendedTimeouts ? EXTENDED_TIMEOUT : TIMEOUT;
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent); //$NON-NLS-1$
		return connection;
	}

	@Override
	public InputStream getContents(URI location, AbstractConnectionSettings settings, long offset, IProgressMonitor monitor)
			throws IOException {
		// With null settings, the JVM chooses the proxy and the normal timeouts apply; no
		// User-Agent is sent from this path.
		URLConnection connection = openConnection(location.toURL(), settings == null ? null : settings.selectProxy(location), null,
				settings != null && settings.isUseExtendedTimeouts());
		if (offset > 0)
			connection.setRequestProperty("Range", "bytes=" + offset + "-"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (connection instanceof HttpURLConnection) {
			// getResponseCode sends the request; any 4xx or 5xx status becomes an IOException.
			int code = ((HttpURLConnection) connection).getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code + " for " + location); //$NON-NLS-1$ //$NON-NLS-2$
			// A 200 instead of 206 means the server ignored the range and is sending the full
			// body. The first offset bytes are therefore skipped here, so the caller still
			// receives the content from the offset on.
			if (offset > 0 && code == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				long remaining = offset;
				while (remaining > 0) {
					long skipped = in.skip(remaining);
					// skip may return 0 before the end of the stream; reading one byte tells a
					// stall from the end and counts as one byte skipped.
					if (skipped <= 0) {
						if (in.read() < 0) {
							in.close();
							throw new IOException("Content shorter than offset for " + location); //$NON-NLS-1$
						}
						skipped = 1;
					}
					remaining -= skipped;
				}
				return in;
			}
		}
		// A 206 response, offset 0 or a connection that is not HTTP returns the stream as it
		// comes.
		return connection.getInputStream();
	}
}
