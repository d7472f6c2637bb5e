package com.privavik.pulse.common.delivery.model;

/**
 * Told when a new state of an immutable model object arrives from the server.
 */
public interface IImmutableModelObjectListener<T extends ImmutableModelObject> {

	void modelReceivedInboundChanges(T model);
}
