/*
 * Holds one model object for a group of tab sections and forwards each new object to every section
 * added so far; subclasses supply the control.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

public abstract class ModelObjectSectionContainer {
	
	private Set<IModelObjectSection> sections = new HashSet<IModelObjectSection>();
	protected IAdminDashboard dashboard;
	private ModelObject modelObject;
	
	public ModelObjectSectionContainer(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
	}

	public void setModelObject(ModelObject modelObject) {
		this.modelObject = modelObject;
		for (IModelObjectSection section : sections) {
			section.setModelObject(modelObject);
		}
	}
	
	public ModelObject getModelObject() {
		return modelObject;
	}
	
	public abstract Control getControl();
	
	/**
	 * Returns the control the section created; the section only receives model objects set after
	 * this call.
	 */
	public Control addTabSection(IModelObjectSection section,
			TransComposite parent) {
		Control sectionControl = section.createControls(parent);
		sections.add(section);
		return sectionControl;
	}
}
