/*
 * Renders delivery groups as rows of a three-column table for the admin dashboard, giving the cell
 * text, header, relative width and row order for each constant of the Columns enum. The superclass
 * receives the enum class and calls back into these methods for each column. The package count
 * column asks the admin console root for active packages every time its text is needed.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.AlphanumericComparator;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.widgets.Composite;

public class DeliveryGroupVisualization extends
        TraditionalTransTableVisualization<DeliveryGroup, DeliveryGroupVisualization.Columns> {

	public DeliveryGroupVisualization(IAdminDashboard dashboard) {
		super("deliverygroups", dashboard.getBranding(),
				DeliveryGroupVisualization.Columns.class);
	}

	@Override
	protected String getText(DeliveryGroup dg, Columns attr) {
		switch (attr) {
		case TITLE:
			return dg.getName();
		case WEBADDRESS:
			return dg.getWebAddress();
		case NUMPACKAGES:
			// Counts only packages the root reports as active for this group, and recomputes them
			// on every call. The count picks the wording: 0 gives "No packages", 1 gives "1
			// package" and 3 gives "3 packages".
			int size = AdminConsoleRoot.getRoot().getPackagesUsingDeliveryGroup(dg, AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE).size();
			if (size == 0) {
				return "No packages";
			}
			else if (size == 1) {
				return "1 package";
			}
			else {
				return Integer.toString(size) + " packages";
			}
		}
		// Reached only for a constant the switch doesn't handle; all three current constants
		// return above.
		return "";
	}

	@Override
	protected int compare(DeliveryGroup dg1, DeliveryGroup dg2) {
		// Both names are lowercased so case doesn't affect order. An equal result falls through to
		// the id comparison, so two distinct groups with the same name still get a fixed order.
		int result = AlphanumericComparator.compareAlphanum(dg1.getName().toLowerCase(), dg2.getName().toLowerCase());
		if (result != 0) {
			return result;
		}
		return dg1.getId().compareTo(dg2.getId());
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(Columns attr,
			TransTableViewer mainViewer) {
		switch (attr) {
		case TITLE:
			// Weights are relative, so with 100, 60 and 50 the title column takes 100/210 of the
			// width, close to half the table.
			return new ColumnWeightData(100);
		case WEBADDRESS:
			return new ColumnWeightData(60);
		case NUMPACKAGES:
			return new ColumnWeightData(50);
		}
		return null;
	}

	@Override
	protected String getColumnHeader(Columns attr) {
		switch (attr) {
		case TITLE:
			return "Name of group";
		case WEBADDRESS:
			return "Web address";
		case NUMPACKAGES:
			return "# of packages";
		}
		return "";
	}

	public enum Columns {
		TITLE,
		WEBADDRESS,
		NUMPACKAGES;
	}
	
	@Override
	protected void setupViewer(Composite parent)
	{
		super.setupViewer(parent);
	}
}
