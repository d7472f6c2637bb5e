package com.privavik.pulse.common.delivery.model;

/**
 * The version-controlled folder that holds a versioned model object.
 */
public interface IVersionedRoot {

	String getPathInMetaVC();
}
