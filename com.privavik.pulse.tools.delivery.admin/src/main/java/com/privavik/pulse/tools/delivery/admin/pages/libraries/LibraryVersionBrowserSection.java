/*
 * Builds a titled group with a table of installable units (identifier, title, version) sorted by
 * identifier, ignoring case. The constructor creates the group and viewer at once through
 * layoutSection and layoutIUGroup. Subclasses supply the group's layout data and the
 * selectionChanged handling. showIUs replaces the table's rows, or clears them when given null.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitID;
import com.privavik.pulse.common.delivery.model.thirdparty.InstallableUnitIDs;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class LibraryVersionBrowserSection implements ISelectionChangedListener {

	private final IAdminDashboard dashboard;

	private TransGroup iusGroup;
	private TransTableViewer iusViewer;

	/**
	 * layoutSection is overridable and runs inside this constructor, so subclass overrides and
	 * getIUsGroupLayoutData execute before the subclass's own field initialisers have run.
	 */
	public LibraryVersionBrowserSection(Composite parent, IAdminDashboard dashboard, LibraryVersionsSection libraryVersionsSection) {
		this.dashboard = dashboard;
		layoutSection(parent);
	}
	
	protected void layoutSection(Composite parent) {
		layoutIUGroup(parent);
	}

	protected void layoutIUGroup(Composite parent) {
		ITransBrandingProvider branding = dashboard.getBranding();
		iusGroup = new TransGroup("iusgroup", branding, parent);
		GridLayout mainLayout = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
		iusGroup.setLayout(mainLayout);
		
		GridData data = getIUsGroupLayoutData();
		// Mutates whatever object getIUsGroupLayoutData returned, overriding its preferred width
		// so wide table content does not push the group wider.
		data.widthHint = 100;

		iusGroup.setLayoutData(data);
		iusGroup.setText(dashboard.getConfiguration().get(LibrariesKeys.LIBRARY_VERSION_BROWSER_SECTION));

		// The visualization creates the table and its three columns inside the group; the viewer
		// is kept for showIUs.
		iusViewer = new IUsVisualization(branding).createViewer(iusGroup);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		iusViewer.getTable().setLayoutData(data);

		// ArrayContentProvider accepts an array or a collection, so showIUs can pass the result of
		// getIUs straight to setInput.
		iusViewer.setContentProvider(new ArrayContentProvider());
	}
	
	protected abstract GridData getIUsGroupLayoutData();

	protected IAdminDashboard getDashboard() {
		return dashboard;
	}

	public Control getControl() {
		return iusGroup;
	}
	
	protected enum IUsColumns {
		IDENTIFIER, LABEL, VERSION
	}
	
	protected class IUsVisualization extends TraditionalTransTableVisualization<InstallableUnitID, IUsColumns> {

		public IUsVisualization(ITransBrandingProvider branding) {
			super("ius", branding, IUsColumns.class);
		}

		@Override
		protected String getText(InstallableUnitID element, IUsColumns column) {
			// Each cell reads one field of the unit; the trailing empty string is reached only for
			// an enum constant that has no case here.
			switch (column) {
			case IDENTIFIER:
				return element.getId();
			case LABEL:
				return element.getLabel();
			case VERSION:
				return element.getVersion().toString();
			}
			return "";
		}

		@Override
		protected int compare(InstallableUnitID element0, InstallableUnitID element1) {
			// Rows are ordered by identifier alone, so two units with the same identifier in
			// different letter case compare as equal whatever their versions.
			return element0.getId().compareToIgnoreCase(element1.getId());
		}

		@Override
		protected ColumnLayoutData getColumnLayoutData(IUsColumns column, TransTableViewer viewer) {
			// Weights share the width in proportion, 60:60:50. For a 340-pixel table that gives
			// about 120, 120 and 100 pixels. The default branch applies only to a constant not
			// listed.
			switch (column) {
			case IDENTIFIER:
				return new ColumnWeightData(60);
			case LABEL:
				return new ColumnWeightData(60);
			case VERSION:
				return new ColumnWeightData(50);
			default:
				return new TransColumnFitTightData();
			}
		}

		@Override
		protected String getColumnHeader(IUsColumns column) {
			switch (column) {
			case IDENTIFIER:
				return "Identifier";
			case LABEL:
				return "Title";
			case VERSION:
				return "Version";
			default:
				return "";
			}
		}
		
	}

	protected void showIUs(InstallableUnitIDs ius) {
		// Null input clears the table instead of calling getIUs on a null object.
		if (ius == null) {
			iusViewer.setInput(null);
		} else {
			iusViewer.setInput(ius.getIUs());
		}
	}



}
