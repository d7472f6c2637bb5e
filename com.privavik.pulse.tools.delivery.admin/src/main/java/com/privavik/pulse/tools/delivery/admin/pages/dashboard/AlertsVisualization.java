/*
 * Describes a two-column alerts table showing when each alert was reported and its status message
 * with a state icon. The overrides below supply text, icons, ordering, headers and column sizing
 * for each alert and column. Both the displayed time and the sort key use the stop time when one
 * is set and the start time otherwise, so the two always agree.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.graphics.Image;

public class AlertsVisualization extends TraditionalTransTableVisualization<Alert, AlertsVisualization.AlertsColumn> {

	/**
	 * Message-column icons, loaded once from the dashboard's image registry in the constructor;
	 * imageSize is used only for row height.
	 */
	private Image warning;
	private Image error;
	private Image info;
	private Image working;
	private ImageSize imageSize;

	public AlertsVisualization(IAdminDashboard dashboard, ImageSize imageSize) {
		super("alerts", dashboard.getBranding(), AlertsColumn.class);
		this.imageSize = imageSize;
		warning = dashboard.getImages().get(AdminConsoleKeys.ALERT_WARNING_IMAGE_16);
		error = dashboard.getImages().get(AdminConsoleKeys.ALERT_ERROR_IMAGE_16);
		info = dashboard.getImages().get(AdminConsoleKeys.ALERT_INFO_IMAGE_16);
		working = dashboard.getImages().get(AdminConsoleKeys.ALERT_WORKING_IMAGE_16);
	}

	@Override
	protected String getText(Alert modelObject, AlertsColumn column) {
		switch (column) {
		case REPORTED:
			SimpleDateFormat df = new SimpleDateFormat("MM/dd HH:mm");
			// -1 marks an alert with no stop time; either value is formatted as two-digit
			// month/day and 24-hour hour:minute in the default time zone.
			if (modelObject.getStoppedAt() != -1) {
				return df.format(new Date(modelObject.getStoppedAt()));
			} else {
				return df.format(new Date(modelObject.getStartedAt()));
			}
		case MESSAGE:
			return modelObject.getStatus().getMessage();
		}
		return "";
	}

	@Override
	protected Image getImage(Alert modelObject, AlertsColumn column) {
		if (column == AlertsColumn.MESSAGE) {
			int severity = modelObject.getStatus().getSeverity();
			// Active alerts show the working icon whatever their severity; otherwise WARNING and
			// ERROR get their own icons and every other severity, including OK and CANCEL, gets
			// the info icon.
			if (modelObject.isActive()) {
				return working;
			}
			if (severity == IStatus.WARNING) {
				return warning;
			} else if (severity == IStatus.ERROR) {
				return error;
			}
			return info;
		}
		return null;
	}

	// newest alerts first
	@Override
	protected int compare(Alert modelObject1, Alert modelObject2) {
		// Sort key is the stop time, or the start time when stoppedAt is -1; for keys 1000 and
		// 2000, diff is 1000 and the result is 1, so the older alert sorts after the newer one.
		// Taking the sign of the long difference avoids truncating it to int.
		long ms = modelObject1.getStoppedAt() != -1 ? modelObject1.getStoppedAt() : modelObject1.getStartedAt();
		long ms2 = modelObject2.getStoppedAt() != -1 ? modelObject2.getStoppedAt() : modelObject2.getStartedAt();
		long diff = ms2 - ms;
	    
		if (diff == 0)
			return 0;
		else if (diff < 0)
			return -1;
		else
			return 1;
	}
	
	@Override
	protected ColumnLayoutData getColumnLayoutData(AlertsColumn column,
			TransTableViewer viewer) {
		// The reported column fits tightly to its date text, and the message column takes the
		// remaining width by weight.
		return column == AlertsColumn.REPORTED ? new TransColumnFitTightData() : new ColumnWeightData(100);
	}

	@Override
	protected String getColumnHeader(AlertsColumn column) {
		switch (column) {
		case REPORTED:
			return "Reported At";
		case MESSAGE:
			return "Alert";
		}
		return "";
	}

	public enum AlertsColumn {
		REPORTED, MESSAGE,
	}

	@Override
	protected int getRowHeight() {
		// Two pixels taller than the configured image height, for example 18 for a size whose Y is
		// 16.
		return imageSize.getY() + 2;
	}

}
