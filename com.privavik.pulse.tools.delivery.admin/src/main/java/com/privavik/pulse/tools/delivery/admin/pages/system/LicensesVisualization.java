/*
 * Renders individual License rows in a four-column table: expiry date, user count, total packages
 * and high-use packages. The date pattern comes from the dashboard configuration and is compiled
 * once in the constructor. Count columns show "Not applicable" for licenses without a
 * license.group parameter. Rows sort by expiry then id, and expiry icons appear only when
 * showImages is set.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackDetailsKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.LicensesVisualization.LicensesColumn;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;

public class LicensesVisualization extends TraditionalTransTableVisualization<License, LicensesColumn> {

	private SimpleDateFormat dateFormat;
	private final IAdminDashboard dashboard;
	private boolean showImages;

	public LicensesVisualization(IAdminDashboard dashboard, boolean showImages) {
		super("licenses", dashboard.getBranding(), LicensesColumn.class);
		dateFormat = new SimpleDateFormat(dashboard.getConfiguration().get(SoftwarePackDetailsKeys.SOFTWARE_PACK_LICENSE_POOL_START_DATE_FORMAT));
		this.dashboard = dashboard;
		this.showImages = showImages;
	}

	@Override
	protected int getRowHeight() {
		if (showImages) {
			return 18;
		} else {
			return super.getRowHeight();
		}
	}

	@Override
	protected String getText(License license, LicensesColumn column) {
		switch (column) {
		case EXPIRES_ON:
			// Expiry is in seconds; the cast to long comes before the multiply, since a value such
			// as 2,000,000,000 times 1000 would overflow an int.
			return dateFormat.format(new Date((long) license.getExpiresOn() * 1000));

		case COUNT:
			// The three count columns all show Not applicable when license.group is absent.
			String type = license.getParameter("license.group");
			if (type == null)
				return "Not applicable";

			if (License.isUnbounded(license.getSeatCount()))
				return "Unlimited";

			return license.getSeatCount() + " users";

		case TOTAL_PACKAGES:
			type = license.getParameter("license.group");
			if (type == null)
				return "Not applicable";

			int count = license.getMaxTotalPackages();
			return format(count);
		case HIGH_USE_PACKAGES:
			type = license.getParameter("license.group");
			if (type == null)
				return "Not applicable";

			count = license.getMaxHighUsePackages();
			return format(count);
		}
		// Any column not matched above gets empty text.
		return "";
	}

	/**
	 * Negative means unlimited and zero means none; e.g. 1 gives "1 package" and 7 gives "7
	 * packages".
	 */
	private String format(int count) {
		if (count < 0)
			return "Unlimited";

		if (count == 0)
			return "No packages";

		if (count == 1)
			return "1 package";

		return count + " packages";
	}

	@Override
	protected int compare(License l1, License l2) {
		// Earlier expiry sorts first; equal expiry times fall back to comparing license ids.
		return l1.getExpiresOn() < l2.getExpiresOn() ? -1 : l1.getExpiresOn() > l2.getExpiresOn() ? 1 : l1.getId().compareTo(l2.getId());
	}

	@Override
	protected Image getImage(License license, LicensesColumn column) {
		// Icons sit in the expiry column, chosen by the license's own expired state.
		if (showImages && column == LicensesColumn.EXPIRES_ON) {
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
		// The date column fits its content; the other three share the remaining width with equal
		// weight 100.
		if (column == LicensesColumn.EXPIRES_ON)
			return new TransColumnFitTightData();
		else
			return new ColumnWeightData(100);
	}

	@Override
	protected String getColumnHeader(LicensesColumn column) {
		switch (column) {
		case EXPIRES_ON:
			return "Expires On";
		case COUNT:
			return "# of Users";
		case TOTAL_PACKAGES:
			return "# of Packages";
		case HIGH_USE_PACKAGES:
			return "# of High Use";
		}
		// Any column not matched above takes its header from the configured license header name.
		return dashboard.getConfiguration().get(AdministrationKeys.LICENSE_HEADER_NAME);
	}

	public enum LicensesColumn {
		EXPIRES_ON, COUNT, TOTAL_PACKAGES, HIGH_USE_PACKAGES
	}
}
