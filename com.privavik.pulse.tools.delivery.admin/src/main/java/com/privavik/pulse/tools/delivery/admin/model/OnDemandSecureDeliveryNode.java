/*
 * Identified tree node with ID "ondemand" and a fixed label that, like MarketplacesNode, shows a
 * MarketplaceMasterPage as its details page.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceMasterPage;

import org.eclipse.swt.widgets.Composite;

/**
 * Node for on-demand secure delivery.
 * 
 */
public class OnDemandSecureDeliveryNode extends AbstractMasterNode implements
		IIdentifiedMasterNode {

	public OnDemandSecureDeliveryNode(AbstractMasterNode parent,
			IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return "On-Demand Secure Delivery";
	}

	/**
	 * Each call builds a new page from the given composite and the shared dashboard.
	 */
	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new MarketplaceMasterPage(parent, dashboard);
	}

	@Override
	public String getNodeId() {
		return "ondemand";
	}

}
