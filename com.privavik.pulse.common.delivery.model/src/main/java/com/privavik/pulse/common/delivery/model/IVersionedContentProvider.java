package com.privavik.pulse.common.delivery.model;

import java.io.IOException;

/**
 * Content of a versioned model object in the local meta area.
 */
public interface IVersionedContentProvider extends IContentProvider {

	IVersionedRoot getRoot();

	/**
	 * True while the object exists only locally and was never committed.
	 */
	boolean isLocalOnly();

	CancellableOutputStream getOutputStream(String path) throws IOException;

	String getVCVersion();

	/**
	 * Stores the current state of the object in the local meta area.
	 */
	void persist(VersionedModelObject modelObject);
}
