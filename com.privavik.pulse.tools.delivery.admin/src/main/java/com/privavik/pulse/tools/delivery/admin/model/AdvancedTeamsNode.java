/*
 * Top-level node with no parent and no details page, labelled with the fixed text "Advanced Teams"
 * rather than a configuration value. It holds a team delegation child, kept in a field for
 * getDelegationNode, followed by a delegation policies child.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.delegation.TeamDelegationNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Composite;

public class AdvancedTeamsNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	private TeamDelegationNode delegationNode;
	
	public AdvancedTeamsNode(IAdminDashboard dashboard) {
		super(null, dashboard);
		delegationNode = new TeamDelegationNode(this, dashboard);
		children.add(delegationNode);
		children.add(new DelegationPoliciesNode(this, dashboard));
	}

	@Override
	public String getLabel() {
		return "Advanced Teams";
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return null;
	}

	public TeamDelegationNode getDelegationNode() {
		return delegationNode;
	}

	@Override
	public String getNodeId() {
		return "advancedTeams";
	}
}
