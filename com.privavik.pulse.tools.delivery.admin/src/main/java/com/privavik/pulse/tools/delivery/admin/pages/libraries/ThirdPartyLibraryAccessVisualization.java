/*
 * Shows a checkbox table of the active delivery groups, after filtering them through
 * AccessControlUtil against the table, with one column and no header. updateModel fills the table
 * for one exposed IU of a third-party library and checks each group whose id is in that IU's
 * authorized IDs. createViewer has to run before updateModel, because updateModel uses the viewer
 * it creates. Rows sort by group name, ignoring case.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransCheckboxTableViewer;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrarySoftwareExposedIU;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryAccessVisualization
		extends
		TraditionalTransTableVisualization<DeliveryGroup, ThirdPartyLibraryAccessVisualization.AccessColumn> {

	public enum AccessColumn {
		GROUP_NAME
	}

	public ThirdPartyLibraryAccessVisualization(IAdminDashboard dashboard) {
		super(
				"access", dashboard.getBranding(), AccessColumn.class); //$NON-NLS-1$
	}

	@Override
	protected int getStyleBits() {
		// SWT.CHECK adds a checkbox to each row, which is what allows the viewer to be created as
		// a TransCheckboxTableViewer.
		return SWT.CHECK;
	}

	protected int getRowHeight() {
		return 18;
	}

	@Override
	public TransCheckboxTableViewer createViewer(Composite parent) {
		TransTableRowRenderer r = (TransTableRowRenderer) getRenderer();
		// The header is turned off on the renderer before the viewer is built with it.
		r.setShowHeader(false);
		viewer = new TransCheckboxTableViewer("accesstable", branding, r, parent, //$NON-NLS-1$
				getStyleBits());

		setupViewer(parent);

		// ArrayContentProvider matches updateModel, which passes the groups as an array.
		viewer.setContentProvider(new ArrayContentProvider());

		return (TransCheckboxTableViewer) viewer;
	}

	/**
	 * The column is ignored because there is only one. A null name becomes an empty string, so
	 * compare can lowercase it without a null check.
	 */
	protected String getText(DeliveryGroup lib, AccessColumn column) {
		if (lib.getName() != null)
			return lib.getName();
		return ""; //$NON-NLS-1$
	}

	protected int compare(DeliveryGroup lib, DeliveryGroup lib2) {
		// Passing null as the column works because getText ignores it. Both names are lowercased
		// first, so case does not affect the order.
		return AlphanumericComparator.compareAlphanum(getText(lib, null)
				.toLowerCase(), getText(lib2, null).toLowerCase());
	}

	@Override
	protected String getColumnHeader(AccessColumn column) {
		return ""; //$NON-NLS-1$
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(AccessColumn column,
			TransTableViewer viewer) {
		return new ColumnWeightData(100);
	}

	public void updateModel(ThirdPartyLibrarySoftwareExposedIU iu) {
		SortedSet groups = AdminConsoleRoot.getRoot()
				.getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		groups = AccessControlUtil.selectVisible(groups, viewer.getTable());
		viewer.setInput(groups.toArray());

		Set<DeliveryGroup> checked = new HashSet<DeliveryGroup>();
		SortedSet authorizedIDs = iu.getAuthorizedIDs();
		// If authorizedIDs is null, nothing is checked. Only groups that survived the visibility
		// filter can be checked.
		if (authorizedIDs != null) {
			for (DeliveryGroup group : (SortedSet<DeliveryGroup>) groups) {
				if (authorizedIDs.contains(group.getId())) {
					checked.add(group);
				}
			}
		}

		((TransCheckboxTableViewer) viewer).setCheckedElements(checked
				.toArray());
		// Clears any leftover selection after the input and checks are replaced, so no row stays
		// highlighted from an earlier IU.
		viewer.setSelection(new StructuredSelection());
	}

}
