/*
 * Defines the master tree node labelled "Team Packages" with node id "teamPackages". Its details
 * page is a TeamDelegationDetailsPage created with the page id "teamdelegationpage".
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.tools.delivery.admin.model.AbstractMasterNode;
import com.privavik.pulse.tools.delivery.admin.model.IIdentifiedMasterNode;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Composite;

public class TeamDelegationNode extends AbstractMasterNode implements IIdentifiedMasterNode {

	public TeamDelegationNode(AbstractMasterNode parent, IAdminDashboard dashboard) {
		super(parent, dashboard);
	}

	@Override
	public String getLabel() {
		return "Team Packages";
	}

	@Override
	protected ConsoleDetailsPage createDetailsPage(Composite pageContainer) {
		// The node passes its dashboard to the page, which reads its configuration keys through
		// it.
		return new TeamDelegationDetailsPage("teamdelegationpage", pageContainer, dashboard);
	}

	@Override
	public boolean canReveal(Object element) {
		return super.canReveal(element);
	}

	@Override
    public String getNodeId() {
        return "teamPackages";
    }

}
