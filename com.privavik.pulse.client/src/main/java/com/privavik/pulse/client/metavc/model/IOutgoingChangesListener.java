package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.Set;

/**
 * Told when the set of locally changed (not yet committed) objects changes, or when an object of
 * the set is changed again, and when the set of committed but not promoted objects changes.
 */
public interface IOutgoingChangesListener {

	void outgoingObjectsListChanged(Set<VersionedModelObject> versionedModelObjects);

	void outgoingObjectUpdatedAgain(VersionedModelObject modelObject);

	void promotableObjectsListChanged(Set<VersionedModelObject> versionedModelObjects);
}
