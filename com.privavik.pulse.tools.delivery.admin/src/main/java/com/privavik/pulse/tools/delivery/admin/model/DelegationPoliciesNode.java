/*
 * Master node for delegation policies, identified as "delegationPolicies", that takes its parent
 * from the caller, reads its label from the dashboard configuration and opens a
 * DelegationPoliciesPage as its details page.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DelegationPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DelegationPoliciesPage;

import org.eclipse.swt.widgets.Composite;

public class DelegationPoliciesNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	public DelegationPoliciesNode(AbstractMasterNode parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return dashboard.getConfiguration().get(DelegationPoliciesKeys.NODE_LABEL);
	}
	
	/**
	 * Each call builds a new page; createControl is applied afterwards by
	 * AbstractMasterNode.createPage.
	 */
	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new DelegationPoliciesPage(parent, dashboard);
	}

	@Override
	public String getNodeId() {
		return "delegationPolicies";
	}

}
