/*
 * Node for the users area with the fixed label "Users" and id "users". Each createDetailsPage call
 * builds a new UsersPage on the given parent composite and passes it the inherited dashboard.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.users.UsersPage;

import org.eclipse.swt.widgets.Composite;

public class UsersNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public UsersNode(AbstractMasterNode parent, IAdminDashboard dashboard) {
        super(parent, dashboard);
    }

    public String getLabel() {
        return "Users";
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        return new UsersPage(parent, dashboard);
    }

    public String getNodeId() {
        return "users";
    }
}
