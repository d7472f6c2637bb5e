/*
 * Shows a checkbox table of operating-system identifier strings for an access policy's platform
 * restriction. getText and getImage turn "linux" and "win32" into their configured labels and
 * 16x16 icons, and treat any other string as Mac. createViewer builds the checkbox viewer and then
 * setupViewer adds one column per RestrictOSColumn constant, sets each column's header, alignment
 * and layout, and installs a sorter backed by compare. All label and icon keys are read from the
 * dashboard passed to the constructor.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransBackgroundContributor;
import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableViewerColumn;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class AccessPolicyRestrictOsVisualization
		extends
		TraditionalTransTableVisualization<String, AccessPolicyRestrictOsVisualization.RestrictOSColumn> {

	/**
	 * Assigned only by createViewer, and setupViewer reads it, so it is null until createViewer
	 * runs.
	 */
	private TransCheckboxTableViewer viewer;
	private IAdminDashboard dashboard;

	public AccessPolicyRestrictOsVisualization(
			ITransBrandingProvider branding, IAdminDashboard dashboard) {
		super("operatingsystems", branding, RestrictOSColumn.class);
		this.dashboard = dashboard;
	}

	@Override
	protected String getText(String instance, RestrictOSColumn column) {
		// The column is ignored because there is only one. The fallback means any identifier other
		// than "linux" or "win32" is labelled as Mac.
		if (instance.toString().equals("linux"))
			return dashboard.getConfiguration().get(
					AccessPoliciesKeys.LINUX);
		if (instance.toString().equals("win32"))
			return dashboard.getConfiguration().get(
					AccessPoliciesKeys.WINDOWS);
		return dashboard.getConfiguration().get(
				AccessPoliciesKeys.MAC);
	}

	@Override
	protected Image getImage(String instance, RestrictOSColumn column) {
		// Uses the same fallback as getText, so every unknown identifier gets the Mac icon.
		if (instance.toString().equals("linux"))
			return Activator.getImage(ImageSize.SIZE_16x16,
					dashboard.getConfiguration().get(AccessPoliciesKeys.LINUX_ICON));
		if (instance.toString().equals("win32"))
			return Activator.getImage(ImageSize.SIZE_16x16,
					dashboard.getConfiguration().get(AccessPoliciesKeys.WINDOWS_ICON));
		return Activator.getImage(ImageSize.SIZE_16x16,
				dashboard.getConfiguration().get(AccessPoliciesKeys.MAC_ICON));
	}

	@Override
	protected int compare(String p1, String p2) {
		// Rows sort by the raw identifier, not by the label shown, ignoring case.
		return p1.compareToIgnoreCase(p2);
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(RestrictOSColumn column,
			TransTableViewer viewer) {
		// With a single column, the weight of 100 gives it the whole table width.
		return new ColumnWeightData(100);
	}

	@Override
	protected String getColumnHeader(RestrictOSColumn column) {
		return dashboard.getConfiguration().get(AccessPoliciesKeys.OFFER_PLATFORMS_TITLE);
	}

	@Override
	protected int getStyleBits() {
		// SWT.CHECK puts a checkbox on each row; it is also used as the style of the viewer built
		// in createViewer.
		return SWT.CHECK;
	}

	/**
	 * The field must be set before setupViewer is called, because setupViewer builds its columns
	 * on that field.
	 */
	public TransCheckboxTableViewer createViewer(Composite parent) {
		viewer = new TransCheckboxTableViewer("operatingsystemstable",
				branding, getRenderer(), parent, getStyleBits());
		setupViewer(parent);
		return viewer;
	}

	protected void setupViewer(Composite parent) {
		// There is one pass per enum constant, and RestrictOSColumn has exactly one, OS_NAME.
		for (RestrictOSColumn column : RestrictOSColumn.values()) {
			TransTableViewerColumn viewerColumn = new TransTableViewerColumn(
					viewer,
					SWT.NONE);
			viewerColumn.setLabelProvider(getLabelProvider(column));
			viewerColumn.getColumn().setAlignment(getColumnAlignment(column));
			String columnHeader = getColumnHeader(column);
			// A null header or layout leaves the SWT default in place instead of failing.
			if (columnHeader != null)
				viewerColumn.getColumn().setText(columnHeader);
			ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
			if (layoutData != null)
				viewerColumn.getColumn().setLayoutData(layoutData);
		}
		// The table background is only taken from the parent when the parent can contribute one.
		if (parent instanceof ITransBackgroundContributor)
			viewer.getTable().setBackgroundContributor(
					(ITransBackgroundContributor) parent);
		// The sorter ends up calling compare, so rows sort case-insensitively by identifier.
		viewer.setSorter(new TraditionalViewerSorter(this));
	}

	public static enum RestrictOSColumn {
		OS_NAME, ;
	}
}
