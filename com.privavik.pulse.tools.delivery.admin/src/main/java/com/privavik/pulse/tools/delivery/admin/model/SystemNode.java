/*
 * Node for the system area: its label is read from the dashboard configuration under
 * SystemKeys.NODE_LABEL, its details are shown in a new SystemPage, and its id is "system".
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemPage;

import org.eclipse.swt.widgets.Composite;

public class SystemNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public SystemNode(AbstractMasterNode parent, IAdminDashboard dashboard) {
        super(parent, dashboard);
    }

    public String getLabel() {
        // Reads the label on every call instead of caching it, so it always reflects the current
        // configuration value.
        return dashboard.getConfiguration()
                .get(SystemKeys.NODE_LABEL);
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        return new SystemPage(parent, dashboard);
    }

    public String getNodeId() {
        return "system";
    }
}
