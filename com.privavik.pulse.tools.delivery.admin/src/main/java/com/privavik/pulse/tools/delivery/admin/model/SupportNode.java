/*
 * Node for user assistance, shown under the fixed label "User Assistance" with id
 * "userAssistance".
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.support.SupportPage;

import org.eclipse.swt.widgets.Composite;

public class SupportNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public SupportNode(AbstractMasterNode parent, IAdminDashboard dashboard) {
        super(parent, dashboard);
    }

    public String getLabel() {
        return "User Assistance";
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        // The page receives a back-reference to this node right after creation and before it is
        // returned, a step the other simple nodes here do not take.
        SupportPage page = new SupportPage(parent, dashboard);
        page.setMasterNode(this);
        return page;
    }

    public String getNodeId() {
        return "userAssistance";
    }
}
