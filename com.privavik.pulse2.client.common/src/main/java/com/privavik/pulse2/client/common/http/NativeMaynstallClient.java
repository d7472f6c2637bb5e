/*
 * Maynstall client whose requests go to the active server URI and whose connections are opened
 * through the native communications library. When a request fails with an IOException whose
 * message holds an HTTP status code, execute rethrows it as an HttpErrorResponse built from that
 * code. Otherwise it rethrows the original exception. Host, port and scheme are read from the
 * settings passed to the constructor.
 */
package com.privavik.pulse2.client.common.http;

import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallRequest;
import org.eclipse.maynstall.client.core.IMaynstallResponse;
import org.eclipse.maynstall.client.core.MaynstallClient;

public class NativeMaynstallClient extends MaynstallClient {

	private AbstractConnectionSettings settings;

	public NativeMaynstallClient(AbstractConnectionSettings settings)
			throws MalformedURLException {
		super(URIUtil.toURL(CommunicationsServices.getActiveServerURI()));
		this.settings = settings;
	}

	@Override
	public IMaynstallResponse execute(IMaynstallRequest request)
			throws HttpErrorResponse, IOException {
		try {
			return super.execute(request);
		} catch (IOException e) {
			// check if we can analyze the error
			String excMsg = e.getMessage();
			if (excMsg == null) {
				throw e;
			}
			// The pattern needs "HTTP", an optional "/d.d" version, whitespace and three digits
			// somewhere in the message. For example, "Server returned HTTP/1.1 404 for URL"
			// matches with group 2 = "404", and parseInt gives 404. A message without such a code
			// rethrows the original exception.
			Matcher matcher = Pattern.compile(
					".*HTTP(\\/\\d\\.\\d){0,1}\\s+(\\d{3}).*").matcher(excMsg);
			if (!matcher.matches()) {
				throw e;
			}
			int start = matcher.start(2);
			if (start >= 0) {
				int end = matcher.end(2);
				if (end > start) {
					try {
						int code = Integer
								.parseInt(excMsg.substring(start, end));
						// A code of zero, as in "HTTP 000", is not converted and falls through to
						// rethrow the original exception.
						if (code > 0) {
							HttpErrorResponse errorResponse = new HttpErrorResponse();
							// The wrapped response reports the parsed code and the exception
							// message. Its stream, header and content-type accessors rethrow the
							// caught exception.
							errorResponse.fromWire(new NativeExceptionConnectionResponse(e, code));
							throw errorResponse;
						}
					} catch (NumberFormatException x) {
					}
				}
			}
			throw e;
		}
	}

	protected URLConnection openURLConnection(URL url) throws IOException {
		// Overrides how the superclass opens connections, so each one is created by the native
		// communications library.
		return NativeCommunicationsLibrary.openConnection(url, null, null, false);
	}
	
	/**
	 * Host, port and scheme come from the settings' server URI, not from the URL given to the
	 * superclass constructor.
	 */
	public String getHost() {
		return settings.getServerURI().getHost();
	}
	
	public int getPort() {
		return settings.getServerURI().getPort();
	}
	
	public String getScheme() {
		return settings.getServerURI().getScheme();
	}
	
	/**
	 * Adapts a caught IOException and its parsed status code to the connection-response form read
	 * by HttpErrorResponse.fromWire.
	 */
	private final class NativeExceptionConnectionResponse implements
			IHttpConnectionResponse {
		private final IOException e;
		private final int code;

		public NativeExceptionConnectionResponse(IOException e, int code) {
			this.e = e;
			this.code = code;
		}

		public String getResponseMessage() {
			return e.getMessage();
		}

		public int getResponseCode() {
			return code;
		}

		public InputStream getInputStream() throws IOException {
			throw e;
		}

		public String getHeaderField(String name) throws IOException {
			throw e;
		}
		
		public String getContentType() throws IOException {
			throw e;
		}

		public void cleanup() {
		}
	}
}
