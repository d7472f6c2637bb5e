// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends requests to a server by HTTP POST and reads the replies with the request's response class.
 * A request goes to its own absolute URI when it names one, else to its relative URL below the
 * base URL. A refused connection is tried again up to the set number of attempts.
 */
public class MaynstallClient {

	private final URL baseURL;
	private Object data;
	private int attemptsOnConnectError = 1;

	public MaynstallClient(String host, int port, String scheme) {
		try {
			this.baseURL = new URL(scheme, host, port, "/"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public MaynstallClient(URL baseURL) {
		this.baseURL = baseURL;
	}

	public String getHost() {
		return baseURL.getHost();
	}

	public int getPort() {
		return baseURL.getPort();
	}

	public String getScheme() {
		return baseURL.getProtocol();
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setAttemptsOnConnectError(int attempts) {
		this.attemptsOnConnectError = attempts;
	}

	protected URLConnection openURLConnection(URL url) throws IOException {
		return url.openConnection();
	}

	public IMaynstallResponse execute(IMaynstallRequest request) throws HttpErrorResponse, IOException {
		String absolute = request instanceof IMaynstallRequestWithURI ? ((IMaynstallRequestWithURI) request).getAbsoluteURI(this) : null;
		URL url = absolute != null ? new URL(absolute) : new URL(baseURL, request.getRelativeURL());
		for (int attempt = 1;; attempt++) {
			try {
				return send(url, request);
			} catch (ConnectException e) {
				if (attempt >= attemptsOnConnectError)
					throw e;
				request.setAttemptRetry(true);
			}
		}
	}

	private IMaynstallResponse send(URL url, IMaynstallRequest request) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) openURLConnection(url);
		connection.setRequestMethod("POST"); //$NON-NLS-1$
		connection.setDoOutput(true);
		request.toWire(new IHttpConnectionRequest() {
			public void setReadTimeout(int millis) {
				connection.setReadTimeout(millis);
			}

			public void setRequestProperty(String key, String value) {
				connection.setRequestProperty(key, value);
			}

			public OutputStream getOutputStream() throws IOException {
				return connection.getOutputStream();
			}

			public boolean acceptsByteArray() {
				return false;
			}

			public void setData(byte[] data) throws IOException {
				OutputStream out = connection.getOutputStream();
				out.write(data);
				out.flush();
			}
		});
		IMaynstallResponse response;
		try {
			response = (IMaynstallResponse) request.getResponseClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			connection.disconnect();
			throw new IOException("Cannot create response " + request.getResponseClass().getName(), e); //$NON-NLS-1$
		}
		response.fromWire(new IHttpConnectionResponse() {
			public int getResponseCode() throws IOException {
				return connection.getResponseCode();
			}

			public String getResponseMessage() throws IOException {
				return connection.getResponseMessage();
			}

			public String getHeaderField(String name) {
				return connection.getHeaderField(name);
			}

			public String getContentType() {
				return connection.getContentType();
			}

			public InputStream getInputStream() throws IOException {
				return connection.getInputStream();
			}

			public void cleanup() {
				connection.disconnect();
			}
		});
		return response;
	}
}
