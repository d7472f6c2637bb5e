package com.privavik.pulse.common.delivery.model;

/**
 * Client-side state attached to a model object through {@link ModelObject#getDecorator}; never
 * written to XML.
 */
public interface IModelDecorator {

	/**
	 * Called once, right after the decorator is created for the model object.
	 */
	void initialize(ModelObject modelObject, Object data);

	/**
	 * Called when the model object was reloaded from its stored content.
	 */
	void modelReloaded();
}
