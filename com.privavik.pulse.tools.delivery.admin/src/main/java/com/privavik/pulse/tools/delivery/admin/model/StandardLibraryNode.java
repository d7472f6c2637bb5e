/*
 * Node for the standard software packs library, which it shows in a StandardLibraryPage. Its
 * canReveal claims every DashboardJumpstartSection, so a reveal request for that section lands on
 * this node; all other objects go to the inherited check.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.dashboard.DashboardJumpstartSection;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.StandardLibraryPage;

import org.eclipse.swt.widgets.Composite;

public class StandardLibraryNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public StandardLibraryNode(AbstractMasterNode parent,
            IAdminDashboard dashboard) {
        super(parent, dashboard);
    }

    public String getLabel() {
        return "Software Packs";
    }

    /**
     * Each call builds a new page on the given parent composite with the shared dashboard.
     */
    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        return new StandardLibraryPage(parent, dashboard);
    }

    public boolean canReveal(Object modelObject) {
        if (modelObject instanceof DashboardJumpstartSection) {
            return true;
        }
        return super.canReveal(modelObject);
    }

    public String getNodeId() {
        return "softwarePacks";
    }
}
