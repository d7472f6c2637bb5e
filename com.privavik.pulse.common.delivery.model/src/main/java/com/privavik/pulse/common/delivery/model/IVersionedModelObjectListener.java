package com.privavik.pulse.common.delivery.model;

/**
 * Told about the life of a versioned model object in the admin console.
 */
public interface IVersionedModelObjectListener<T extends VersionedModelObject> {

	void modelAdded(T target);

	void modelUpdated(T target, ModelObject... changedObjects);

	void modelCommitted(T target);

	void modelPromoted(T target);

	void modelReceivedInboundChanges(T target);
}
