/*
 * Lists the packs required by the software pack version selected in the versions section, passing
 * them to the inherited dependencies viewer.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

public class StandardLibraryVersionDependenciesSection extends
		LibraryVersionDependenciesSection {

	public StandardLibraryVersionDependenciesSection(Composite parent,
			IAdminDashboard dashboard, LibraryVersionsSection librarySection) {
		super(parent, dashboard, librarySection);
	}

	/**
	 * An empty selection leaves the previous list in place. The first element is cast to
	 * SoftwarePackVersion, so the versions section must only supply those. When the version has no
	 * requirements or no pack list, an empty array clears the viewer.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		SoftwarePackVersion pack = (SoftwarePackVersion) selection
				.getFirstElement();
		SoftwarePackVersionRequirements req = pack.getRequirements();
		if (req != null && req.getPacks() != null) {
			getDependenciesViewer().setInput(req.getPacks());
		} else {
			getDependenciesViewer().setInput(new Object[0]);
		}
	}

}
