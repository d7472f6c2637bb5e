package com.privavik.pulse.client.metavc;

/**
 * A file of the version-controlled meta area.
 */
public interface IVersionedContent extends IContent {

	/**
	 * The server's version of the file; null while it exists only locally.
	 */
	String getVersion();
}
