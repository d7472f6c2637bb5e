/*
 * Reads the server's reply to a statistics upload: a non-200 status releases the connection and
 * throws IOException with the code and message. A 200 reports the send to SDCSuccessServices, then
 * exposes the body through a stream whose close also releases the connection, gunzipped when the
 * GZIP-Compressed header is exactly "true".
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.tools.delivery.admin.modules.success.SDCSuccessServices;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.eclipse.maynstall.client.core.IHttpConnectionResponse;
import org.eclipse.maynstall.client.core.IMaynstallResponse;

public class SDCSuccessUploadStatisticsResponse implements IMaynstallResponse {

	private InputStream in;
	/**
	 * Stays -1 until fromWire finds a Content-Length header.
	 */
	private long length = -1;

	public void fromWire(IHttpConnectionResponse response) throws IOException {
		if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
			response.cleanup();
			throw new IOException("Error from HTTP server ["
					+ response.getResponseCode() + " - "
					+ response.getResponseMessage() + "]");
		} else {
			// The send is recorded as soon as the status is 200, before any header or body is
			// read.
			SDCSuccessServices.statisticsSent();
		}

		// The length stays -1 without the header. A value that is not a number makes parseLong throw.
		String lenStr = response.getHeaderField("Content-Length");
		if (lenStr != null) {
			length = Long.parseLong(lenStr);
		}
		InputStream source = response.getInputStream();
		if ("true".equals(response.getHeaderField("GZIP-Compressed"))) {
			try {
				// GZIPInputStream reads the gzip header in its constructor, so a bad header fails
				// here and the connection is released before the exception is rethrown.
				source = new GZIPInputStream(source);
			} catch (IOException e) {
				response.cleanup();
				throw e;
			}
		}
		// The caller owns this stream; closing it closes the source and then runs the response
		// cleanup.
		this.in = new FilterInputStream(source) {
			@Override
			public void close() throws IOException {
				super.close();
				response.cleanup();
			}
		};
	}

	/**
	 * Takes a raw stream with no status check and leaves length unchanged.
	 */
	public void fromWire(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}

	public long getLength() {
		return length;
	}

	public boolean isError() {
		// Errors surface as the IOException from fromWire rather than through this flag.
		return false;
	}

}
