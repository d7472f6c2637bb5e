/*
 * Root node for policies that builds its three child nodes (access, environmental, security) in
 * the constructor and has no details page of its own.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.PoliciesKeys;

import org.eclipse.swt.widgets.Composite;

/**
 * Master node for policies.
 * 
 */
public class PoliciesNode extends AbstractMasterNode implements
		IIdentifiedMasterNode {

	public PoliciesNode(IAdminDashboard dashboard) {
		super(null, dashboard);
		// Each child receives this node as parent and shares the same dashboard.
		children.add(new AccessPoliciesNode(this, dashboard));
		children.add(new EnvironmentalPoliciesNode(this, dashboard));
		children.add(new SecurityPoliciesNode(this, dashboard));
	}

	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(PoliciesKeys.NODE_LABEL);
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		// No details page is created for this node.
		return null;
	}

	@Override
	public String getNodeId() {
		return "policies";
	}
}
