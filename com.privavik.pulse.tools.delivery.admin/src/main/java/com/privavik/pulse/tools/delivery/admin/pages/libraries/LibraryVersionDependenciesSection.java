/*
 * Builds a titled group with a table for the dependencies of a library version. It registers
 * itself as a selection listener on the versions section, so each selection change there reaches
 * the subclass's selectionChanged. Subclasses fill the table through getDependenciesViewer.
 * DependencyVisualization draws the rows and DependencyViewerComparator orders them.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class LibraryVersionDependenciesSection implements ISelectionChangedListener {

	private final IAdminDashboard dashboard;

	private TransGroup group;

	private TransTableViewer dependenciesViewer;

	public LibraryVersionDependenciesSection(Composite parent, IAdminDashboard dashboard, LibraryVersionsSection libraryVersionsSection) {
		this.dashboard = dashboard;
		// Registration comes before the widgets are created, so the listener is in place for every
		// version selection made after construction.
		libraryVersionsSection.addSelectionChangedListener(this);

		ITransBrandingProvider branding = dashboard.getBranding();
		group = new TransGroup("dependenciesgroup", branding, parent);
		GridLayout mainLayout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		group.setLayout(mainLayout);
		
		GridData data = new GridData(GridData.FILL_BOTH);
		// The group asks for 100 pixels of height while the table inside asks for 150; with
		// FILL_BOTH both can still grow with the available space.
		data.heightHint = 100;

		group.setLayoutData(data);
		group.setText(dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSION_DEPENDENCIES_SECTION));

		// getDashboard returns the field assigned above, so the dashboard passed in is the one
		// used here.
		dependenciesViewer = new DependencyVisualization(getDashboard()).createViewer(group);
		
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 150;
		dependenciesViewer.getTable().setLayoutData(data);

		// Subclasses must pass an array or collection to setInput, since ArrayContentProvider
		// handles only those.
		dependenciesViewer.setContentProvider(new ArrayContentProvider());
		dependenciesViewer.setComparator(new DependencyViewerComparator());

	}

	protected TransTableViewer getDependenciesViewer() {
		return dependenciesViewer;
	}

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	public Control getControl() {
		return group;
	}

}
