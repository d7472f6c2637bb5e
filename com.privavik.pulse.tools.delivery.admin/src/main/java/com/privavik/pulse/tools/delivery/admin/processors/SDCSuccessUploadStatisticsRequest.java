/*
 * Describes one HTTP upload of the statistics bytes to a given URI for the client library: toWire
 * sets a read timeout and streams the whole array as an application/zip body, and the reply is
 * parsed by SDCSuccessUploadStatisticsResponse.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import org.eclipse.core.runtime.URIUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.eclipse.maynstall.client.core.IHttpConnectionRequest;
import org.eclipse.maynstall.client.core.IMaynstallRequestWithURI;
import org.eclipse.maynstall.client.core.MaynstallClient;

public class SDCSuccessUploadStatisticsRequest implements IMaynstallRequestWithURI {

	private URI uri;
	/**
	 * Kept by reference, so changes made to the array before toWire change what is sent.
	 */
	private byte[] file;

	public SDCSuccessUploadStatisticsRequest(URI uri, byte[] file) {
		this.uri = uri;
		this.file = file;
		
	}
	/**
	 * Only the path part; getAbsoluteURI gives the full URI.
	 */
	public String getRelativeURL() {
		return uri.getPath();
	}
	public Class<?> getResponseClass() {
		return SDCSuccessUploadStatisticsResponse.class;
	}

	public void setAttemptRetry(boolean retry) {
		
	}
	public void toWire(IHttpConnectionRequest connectionRequest) throws IOException {
		connectionRequest.setReadTimeout(600000);
		sendData(connectionRequest);
	}

	private void sendData(IHttpConnectionRequest connectionRequest)
		throws UnsupportedEncodingException, IOException {
		connectionRequest.setRequestProperty("Content-Type", "application/zip");
		// Content-Length is the array length, so an empty array sends a zero-length body.
		connectionRequest.setRequestProperty("Content-Length", String.valueOf(file.length));
		
		InputStream fis = new ByteArrayInputStream(file);
		try {
			OutputStream os = connectionRequest.getOutputStream();
			// Copies in 2048-byte chunks until read returns -1, then flushes once at the end.
			byte[] buf = new byte[2048];
			int len;
			while ((len = fis.read(buf)) >= 0) {
				os.write(buf, 0, len);
			}
			os.flush();
		} finally {
			fis.close();
		}
	}

	public String getAbsoluteURI(MaynstallClient client) {
		// The client argument is not used; the URI is returned as an unencoded string.
		return URIUtil.toUnencodedString(uri);
	}

}
