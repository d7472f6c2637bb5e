/*
 * Master node for environmental policies, identified as "environmentalPolicies", that takes its
 * parent from the caller, reads its label from the dashboard configuration and shows an
 * EnvironmentalPoliciesPage as its details page.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesPage;

import org.eclipse.swt.widgets.Composite;

public class EnvironmentalPoliciesNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	public EnvironmentalPoliciesNode(AbstractMasterNode parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(EnvironmentalPoliciesKeys.NODE_LABEL);
	}
	
	/**
	 * A new page is built on each call; AbstractMasterNode.createPage creates its controls only
	 * after this returns.
	 */
	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new EnvironmentalPoliciesPage(parent, dashboard);
	}

	@Override
	public String getNodeId() {
		return "environmentalPolicies";
	}

}
