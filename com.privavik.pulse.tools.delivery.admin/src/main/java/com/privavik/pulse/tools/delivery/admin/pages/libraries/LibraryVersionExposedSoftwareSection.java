/*
 * Builds an untitled composite with a table of software exposed by a library version. It listens
 * to selections in the versions section, like the other sections. setupVisualization is the
 * override point for the table's columns and labels, and ExposedSoftwareViewerComparator orders
 * the rows. addSelectionChangedListener lets other parts follow the table's selection. LibraryPage
 * passes this section when it builds the browser section.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class LibraryVersionExposedSoftwareSection implements ISelectionChangedListener {

	private final IAdminDashboard dashboard;
	private TransComposite group;
	private TransTableViewer softwareViewer;

	public LibraryVersionExposedSoftwareSection(Composite parent, IAdminDashboard dashboard, LibraryVersionsSection libraryVersionsSection) {
		this.dashboard = dashboard;
		libraryVersionsSection.addSelectionChangedListener(this);

		ITransBrandingProvider branding = dashboard.getBranding();
		// A plain TransComposite, not a titled group, so this section sets no heading text.
		group = new TransComposite("exposedsoftwaregroup", branding, parent);
		GridLayout mainLayout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(mainLayout);
		
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;

		group.setLayoutData(data);

		// setupVisualization is called from the constructor, so an override runs before the
		// subclass's own fields are initialised.
		softwareViewer = setupVisualization().createViewer(group);
		
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 150;
		softwareViewer.getTable().setLayoutData(data);

		softwareViewer.setContentProvider(new ArrayContentProvider());
		// Sorting is set after the content provider so rows are ordered as soon as input arrives.
		softwareViewer.setComparator(new ExposedSoftwareViewerComparator());
	}
	
	protected ExposedSoftwareVisualization setupVisualization() {
		return new ExposedSoftwareVisualization(getDashboard());
	}

	public TransTableViewer getSoftwareViewer() {
		return softwareViewer;
	}

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	public Control getControl() {
		return group;
	}

	public void addSelectionChangedListener(
			ISelectionChangedListener selectionChangedListener) {
		// When the viewer is missing or its table is null or disposed, registration is skipped
		// without an error, and the listener never receives events.
		if (softwareViewer == null || softwareViewer.getTable() == null || softwareViewer.getTable().isDisposed())
			return;
		softwareViewer.addSelectionChangedListener(selectionChangedListener);
	}
	
}
