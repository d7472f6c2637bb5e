/*
 * Fills the inherited software viewer with what the software pack version selected in the versions
 * section exposes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;

public class StandardLibraryVersionExposedSoftwareSection extends
		LibraryVersionExposedSoftwareSection {

	public StandardLibraryVersionExposedSoftwareSection(Composite parent,
			IAdminDashboard dashboard, LibraryVersionsSection librarySection) {
		super(parent, dashboard, librarySection);
	}

	/**
	 * An empty selection clears the viewer. Exposed installable units take priority when
	 * getExposed is set and getAllExposedIUs is non-empty. Otherwise a non-empty exposed software
	 * list is shown, and otherwise an empty array. When neither exposed form is set, the final
	 * check sets an empty input once more.
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		if (selection.isEmpty()) {
			getSoftwareViewer().setInput(new Object[0]);
			return;
		}
		SoftwarePackVersion pack = (SoftwarePackVersion) selection
				.getFirstElement();

		if (pack.getExposed() != null && !pack.getAllExposedIUs().isEmpty()) {
			getSoftwareViewer().setInput(pack.getAllExposedIUs());
		} else if (pack.getExposedSoftware() != null
				&& pack.getExposedSoftware().getSoftware() != null
				&& !pack.getExposedSoftware().getSoftware().isEmpty()) {
			getSoftwareViewer().setInput(pack.getExposedSoftware().getSoftware());
		} else {
			getSoftwareViewer().setInput(new Object[0]);
		}
		if (pack.getExposed() == null && pack.getExposedSoftware() == null) {
			getSoftwareViewer().setInput(new Object[0]);
		}
	}

}
