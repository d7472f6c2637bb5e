package com.privavik.pulse.common.delivery.model;

import org.eclipse.core.runtime.IPath;

/**
 * The version-controlled folder that holds a versioned model object.
 */
public interface IVersionedRoot {

	IPath getPathInMetaVC();
}
