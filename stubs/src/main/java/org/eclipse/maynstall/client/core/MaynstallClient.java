/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Posts requests to a server over HTTP. The target is the request's absolute URI when it gives
 * one, else scheme://host:port plus its relative URL. A status of 400 or above is thrown as
 * {@link HttpErrorResponse}; anything else is read by a new instance of the request's response
 * class.
 */
public class MaynstallClient {

	private String host;
	private int port;
	private String scheme;
	private Object data;
	private int attemptsOnConnectError = 1;

	public MaynstallClient(String host, int port, String scheme) {
		this.host = host;
		this.port = port;
		this.scheme = scheme;
	}

	public MaynstallClient(URL baseURL) {
		this(baseURL.getHost(), baseURL.getPort(), baseURL.getProtocol());
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getScheme() {
		return scheme;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** How often a request is sent when the connection is refused; less than 1 means once. */
	public void setAttemptsOnConnectError(int numberOfAttempts) {
		this.attemptsOnConnectError = numberOfAttempts;
	}

	@SuppressWarnings("unchecked")
	public <T extends IMaynstallResponse> T execute(IMaynstallRequest request) throws HttpErrorResponse, IOException {
		String uri = request instanceof IMaynstallRequestWithURI ? ((IMaynstallRequestWithURI) request).getAbsoluteURI(this) : null;
		URL url = uri != null ? new URL(uri) : new URL(getScheme(), getHost(), getPort(), request.getRelativeURL());
		for (int attempt = 1;; attempt++) {
			try {
				return (T) send(request, url);
			} catch (ConnectException e) {
				if (attempt >= attemptsOnConnectError)
					throw e;
				request.setAttemptRetry(true);
			}
		}
	}

	protected URLConnection openURLConnection(URL url) throws IOException {
		return url.openConnection();
	}

	private IMaynstallResponse send(IMaynstallRequest request, URL url) throws HttpErrorResponse, IOException {
		URLConnection connection = openURLConnection(url);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).setRequestMethod("POST"); //$NON-NLS-1$
		ConnectionRequest wireRequest = new ConnectionRequest(connection);
		request.toWire(wireRequest);
		wireRequest.close();
		ConnectionResponse wireResponse = new ConnectionResponse(connection);
		if (wireResponse.getResponseCode() >= 400) {
			HttpErrorResponse error = new HttpErrorResponse();
			error.fromWire(wireResponse);
			throw error;
		}
		IMaynstallResponse response;
		try {
			response = (IMaynstallResponse) request.getResponseClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			wireResponse.cleanup();
			throw new IOException("Cannot create response " + request.getResponseClass().getName(), e); //$NON-NLS-1$
		}
		response.fromWire(wireResponse);
		return response;
	}

	private static final class ConnectionRequest implements IHttpConnectionRequest {
		private final URLConnection connection;
		private OutputStream out;

		ConnectionRequest(URLConnection connection) {
			this.connection = connection;
		}

		public void setRequestProperty(String name, String value) {
			if (value != null)
				connection.setRequestProperty(name, value);
		}

		public void setReadTimeout(int millis) {
			connection.setReadTimeout(millis);
		}

		public OutputStream getOutputStream() throws IOException {
			if (out == null)
				out = connection.getOutputStream();
			return out;
		}

		public boolean acceptsByteArray() {
			return true;
		}

		public void setData(byte[] data) throws IOException {
			if (out == null && connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).setFixedLengthStreamingMode(data.length);
			getOutputStream().write(data);
		}

		void close() throws IOException {
			getOutputStream().close();
		}
	}

	private static final class ConnectionResponse implements IHttpConnectionResponse {
		private final URLConnection connection;
		private InputStream in;

		ConnectionResponse(URLConnection connection) {
			this.connection = connection;
		}

		public int getResponseCode() throws IOException {
			return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : HttpURLConnection.HTTP_OK;
		}

		public String getResponseMessage() throws IOException {
			return connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseMessage() : null;
		}

		public String getHeaderField(String name) {
			return connection.getHeaderField(name);
		}

		public String getContentType() {
			return connection.getContentType();
		}

		public InputStream getInputStream() throws IOException {
			if (in == null)
				in = connection.getInputStream();
			return in;
		}

		public void cleanup() {
			try {
				if (in != null)
					in.close();
				else if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getErrorStream() != null)
					((HttpURLConnection) connection).getErrorStream().close();
			} catch (IOException e) {
				// the connection is dropped either way
			}
		}
	}
}
