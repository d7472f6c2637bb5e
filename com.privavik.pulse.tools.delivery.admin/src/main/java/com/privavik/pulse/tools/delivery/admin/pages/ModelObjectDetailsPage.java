/*
 * Base page that holds one model object and pushes it to each section registered on it.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;

/**
 * Specialized page for displaying model objects.
 */
public abstract class ModelObjectDetailsPage<E extends ModelObject> extends ConsoleDetailsPage {

	/**
	 * A hash set, so sections receive the object in no set order and a section added twice is kept
	 * once.
	 */
	private Set<IModelObjectSection<E>> modelObjectSections = new HashSet<IModelObjectSection<E>>();
	private E modelObject;

	public ModelObjectDetailsPage(String header, Composite mainComposite,
			IAdminDashboard dashboard) {
		super(header, mainComposite, dashboard);
	}
	
	public void setModelObject(E modelObject) {
		this.modelObject = modelObject;
		for (IModelObjectSection<E> section : modelObjectSections) {
			section.setModelObject(modelObject);
		}
	}
	
	/**
	 * Creates the section's controls first; a section added after setModelObject is not given the
	 * current object here.
	 */
	protected void addModelObjectSection(IModelObjectSection<E> section,
			TransComposite mainComposite) {
		section.createControls(mainComposite);
		modelObjectSections.add(section);
	}
	
	public E getModelObject() {
		return modelObject;
	}
}
