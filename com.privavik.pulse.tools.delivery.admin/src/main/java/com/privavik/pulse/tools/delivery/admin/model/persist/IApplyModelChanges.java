/*
 * Contract for editing a versioned model object and returning the model objects the edit changed.
 */
package com.privavik.pulse.tools.delivery.admin.model.persist;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

public interface IApplyModelChanges<E extends VersionedModelObject> {
	ModelObject[] apply(E model);
}
