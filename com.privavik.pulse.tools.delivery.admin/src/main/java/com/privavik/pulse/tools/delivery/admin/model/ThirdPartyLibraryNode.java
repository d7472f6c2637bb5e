/*
 * Node for third-party libraries with a fixed label and id. Each createDetailsPage call builds a
 * new ThirdPartyLibraryPage on the given parent with the shared dashboard. SoftwareCollectionsNode
 * adds it as one of its three children.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.libraries.ThirdPartyLibraryPage;

import org.eclipse.swt.widgets.Composite;

public class ThirdPartyLibraryNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public ThirdPartyLibraryNode(AbstractMasterNode parent,
            IAdminDashboard dashboard) {
        super(parent, dashboard);
    }

    public String getLabel() {
        return "Third-Party Libraries";
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        return new ThirdPartyLibraryPage(parent, dashboard);
    }

    public String getNodeId() {
        return "thirdPartyLibrary";
    }

}
