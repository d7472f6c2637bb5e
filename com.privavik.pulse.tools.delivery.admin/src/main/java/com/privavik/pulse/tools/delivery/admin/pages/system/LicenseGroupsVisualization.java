/*
 * Renders LicenseGroup rows in a two-column table, a name column and a usage column, through the
 * TraditionalTransTableVisualization hooks. Text comes from each group's title and seat figures,
 * and rows sort by title. Expiry icons appear in the name column only when showImages is set.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.LicenseGroupsContentProvider.LicenseGroup;
import com.privavik.pulse.tools.delivery.admin.pages.system.LicenseGroupsVisualization.LicensesColumn;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.graphics.Image;

public class LicenseGroupsVisualization extends TraditionalTransTableVisualization<LicenseGroup, LicensesColumn> {

	private final IAdminDashboard dashboard;
	private boolean showImages;

	public LicenseGroupsVisualization(IAdminDashboard dashboard, boolean showImages) {
		super("licenses", dashboard.getBranding(), LicensesColumn.class);
		this.dashboard = dashboard;
		this.showImages = showImages;
	}

	@Override
	protected int getRowHeight() {
		// Rows become 18 high when icons are shown, fitting the 16x16 images.
		if (showImages) {
			return 18;
		} else {
			return super.getRowHeight();
		}
	}

	@Override
	protected String getText(LicenseGroup license, LicensesColumn column) {
		switch (column) {
		case NAME:
			return license.getTitle();
		case USAGE:
			// -1 marks an ungrouped license; otherwise 3 seats in use of 10 active gives "3 of 10
			// users", and an unbounded total drops the limit from the text.
			int activeSeats = license.getActiveSeats();
			if (activeSeats == -1)
				return "License in use";

			if (License.isUnbounded(activeSeats))
				return license.getInUseSeats() + " users (unlimited)";
			return license.getInUseSeats() + " of " + activeSeats + " users";
		}

		return null;
	}

	@Override
	protected int compare(LicenseGroup l1, LicenseGroup l2) {
		// Sorts by group title with case-sensitive String order.
		return l1.getTitle().compareTo(l2.getTitle());
	}

	@Override
	protected Image getImage(LicenseGroup license, LicensesColumn column) {
		// Icons go only in the name column, chosen by whether every license in the group has
		// expired.
		if (showImages && column == LicensesColumn.NAME) {
			if (license.isExpired()) {
				return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(SystemKeys.LICENSES_LICENSE_EXPIRED_IMAGE16));
			} else {
				return Activator.getImage(ImageSize.SIZE_16x16, dashboard.getConfiguration().get(SystemKeys.LICENSES_OK_LICENSE_IMAGE16));
			}
		}
		return null;
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData(LicensesColumn column, TransTableViewer viewer) {
		// Both columns fit tightly to their content.
		return new TransColumnFitTightData();
	}

	@Override
	protected String getColumnHeader(LicensesColumn column) {
		// Only the usage column has its own header; any other column is labelled as the license
		// type.
		switch (column) {
		case USAGE:
			return "License Usage";
		}
		return "License Type";
	}

	public enum LicensesColumn {
		NAME, USAGE
	}
}
