package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A part of a details page that shows one model object.
 */
public interface IModelObjectSection<E extends ModelObject> {

	Control createControls(Composite parent);

	void setModelObject(E modelObject);
}
