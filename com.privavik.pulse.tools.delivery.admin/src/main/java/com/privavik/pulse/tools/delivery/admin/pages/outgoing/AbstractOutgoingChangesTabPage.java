/*
 * Base for detail pages that host outgoing-changes sections and select or reveal a versioned model
 * object; subclasses supply the control and the selection logic.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractOutgoingChangesTabPage extends
		ConsoleDetailsPage {

	/**
	 * A HashSet holds each section once, as judged by its equals and hashCode, and keeps no
	 * insertion order.
	 */
	private Set<AbstractOutgoingChangesSection> sections = new HashSet<AbstractOutgoingChangesSection>();

	public AbstractOutgoingChangesTabPage(String pageName, Composite parent,
			IAdminDashboard dashboard) {
		super(pageName, parent, dashboard);
	}

	public abstract Control getControl();

	public Control addSection(AbstractOutgoingChangesSection section,
			TransComposite parent) {
		// Controls are created before the section is recorded, so if createControls throws, the
		// section is never added.
		Control control = section.createControls(parent);
		sections.add(section);
		return control;		
	}

	public abstract boolean canReveal(VersionedModelObject source);

	public abstract void selectModelObject(VersionedModelObject newSelection);

	public void selectAndReveal(Object newSelection) {
		// The cast throws ClassCastException for any argument that is not a VersionedModelObject,
		// before selectModelObject runs.
		selectModelObject((VersionedModelObject) newSelection);
	}
}
