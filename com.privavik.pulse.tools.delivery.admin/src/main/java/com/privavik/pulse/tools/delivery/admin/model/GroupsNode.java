/*
 * Tree node for delivery groups that shows a DeliveryGroupPage as its details page and answers to
 * the fixed ID "groups".
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DeliveryGroupPage;

import org.eclipse.swt.widgets.Composite;

/**
 * Master node for delivery groups.
 * 
 */
public class GroupsNode extends AbstractMasterNode implements
		IIdentifiedMasterNode {

	public GroupsNode(AbstractMasterNode parent, IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return "Groups";
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new DeliveryGroupPage(parent, dashboard);
	}

	/**
	 * Constant ID, distinct from the IDs of the other identified nodes in this package
	 * ("marketplace", "ondemand", "policies").
	 */
	@Override
	public String getNodeId() {
		return "groups";
	}

}
