/*
 * Tree node for the security policies area, identified by the fixed id "securityPolicies". Its
 * label is read from the dashboard configuration under SecurityPoliciesKeys.NODE_LABEL. Each
 * createDetailsPage call builds a new SecurityPoliciesPage on the given parent with the same
 * dashboard.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesPage;

import org.eclipse.swt.widgets.Composite;

public class SecurityPoliciesNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public SecurityPoliciesNode(AbstractMasterNode parent,
            IAdminDashboard dashboard) {
        super(parent, dashboard);
    }

    public String getLabel() {
        return dashboard.getConfiguration()
                .get(SecurityPoliciesKeys.NODE_LABEL);
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        return new SecurityPoliciesPage(parent, dashboard);
    }

    public String getNodeId() {
        return "securityPolicies";
    }
}
