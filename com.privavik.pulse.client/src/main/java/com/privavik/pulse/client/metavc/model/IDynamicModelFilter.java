package com.privavik.pulse.client.metavc.model;

import com.privavik.pulse.common.delivery.model.ModelObject;

/**
 * Chooses model objects for a query of the admin console root.
 */
public interface IDynamicModelFilter {

	boolean accepts(ModelObject object);
}
