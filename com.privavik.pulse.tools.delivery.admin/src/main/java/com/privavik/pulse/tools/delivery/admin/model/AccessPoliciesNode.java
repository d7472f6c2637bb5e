/*
 * Master node for access policies, identified as "accessPolicies", whose label is read from the
 * dashboard configuration and whose details page is an AccessPoliciesPage.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.AccessPoliciesPage;

import org.eclipse.swt.widgets.Composite;

public class AccessPoliciesNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	public AccessPoliciesNode(AbstractMasterNode parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(AccessPoliciesKeys.NODE_LABEL);
	}
	
	/**
	 * Builds the page against the same dashboard; AbstractMasterNode.createPage then calls
	 * createControl on it, so the page's controls exist only after this returns.
	 */
	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new AccessPoliciesPage(parent, dashboard);
	}

	@Override
	public String getNodeId() {
		return "accessPolicies";
	}

}
