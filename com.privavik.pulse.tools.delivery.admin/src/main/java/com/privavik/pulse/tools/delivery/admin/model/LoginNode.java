/*
 * Top-level tree node for login: it has no parent, takes its label from the configured login node
 * label, and shows a LoginPage as its details page.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginKeys;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginPage;

import org.eclipse.swt.widgets.Composite;

/**
 * Master node for login.
 * 
 */
public class LoginNode extends AbstractMasterNode {

	/**
	 * Passing null as parent makes this a root node.
	 */
	public LoginNode(IAdminDashboard dashboard) {
		super(null, dashboard);
	}

	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(LoginKeys.NODE_LABEL);
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new LoginPage(parent, dashboard);
	}

}
