/*
 * A URL kept as an unparsed string; toURI parses it anew on each call and throws
 * URISyntaxException when malformed.
 */
package com.privavik.pulse.installer.model;

import java.net.URI;
import java.net.URISyntaxException;

public class MURL {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public MURL() {
	}

	public MURL(String url) {
		this.url = url;
	}

	public URI toURI() throws URISyntaxException {
		return new URI(url);
	}
}
