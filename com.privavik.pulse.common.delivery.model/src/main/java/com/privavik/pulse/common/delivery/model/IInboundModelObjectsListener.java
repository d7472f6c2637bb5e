package com.privavik.pulse.common.delivery.model;

import java.util.Set;

/**
 * Told when model objects arrive from the server.
 */
public interface IInboundModelObjectsListener {

	void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> updated);
}
