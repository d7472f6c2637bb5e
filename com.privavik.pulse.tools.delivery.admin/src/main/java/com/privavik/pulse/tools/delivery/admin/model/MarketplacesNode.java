/*
 * Identified tree node with the ID "marketplace" whose details page is a MarketplaceMasterPage;
 * its label is a fixed string, not a configuration value.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceMasterPage;

import org.eclipse.swt.widgets.Composite;

/**
 * Node for the secure marketplaces list.
 * 
 */
public class MarketplacesNode extends AbstractMasterNode implements
		IIdentifiedMasterNode {

	public MarketplacesNode(AbstractMasterNode parent, IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return "Secure Marketplaces";
	}

	/**
	 * OnDemandSecureDeliveryNode builds the same page type, so the two nodes differ only in label
	 * and ID.
	 */
	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite parent) {
		return new MarketplaceMasterPage(parent, dashboard);
	}

	@Override
	public String getNodeId() {
		return "marketplace";
	}

}
