/*
 * Top-level dashboard node identified as "dashboard", labelled from the configuration's dashboard
 * label and backed by a DashboardPage created with that same id; the page's controls are built
 * only after createDetailsPage returns.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardKeys;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardPage;

import org.eclipse.swt.widgets.Composite;

public class DashboardNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	public DashboardNode(IAdminDashboard dashboard) {
		super(null, dashboard);
	}

	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(DashboardKeys.NODE_LABEL);
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		// The id string passed here matches the one getNodeId returns.
		return new DashboardPage("dashboard", parent, dashboard);
	}

	@Override
	public String getNodeId() {
		return "dashboard";
	}
}
