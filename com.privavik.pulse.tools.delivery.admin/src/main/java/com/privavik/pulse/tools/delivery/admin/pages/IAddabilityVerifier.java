package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.List;

/**
 * Tells whether software may be added to the edited model object, and whether it is there yet.
 */
public interface IAddabilityVerifier {

	boolean isAddableType(Object object);

	boolean isNotYetAdded(List<ModelObject> selected);
}
