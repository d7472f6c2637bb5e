package com.privavik.pulse2.model;

import java.net.URI;

/**
 * The location of an update site.
 */
public class SiteLocation {

	private final URI uri;

	public SiteLocation(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}
}
