/*
 * Root node that groups marketplaces, the standard library and third-party libraries. Unlike nodes
 * that compute their children on demand, it fills the inherited children list once in its
 * constructor, and it shows no details page of its own.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Composite;

public class SoftwareCollectionsNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public SoftwareCollectionsNode(IAdminDashboard dashboard) {
        super(null, dashboard);

        // The three children are held in the order they are added here.
        children.add(new MarketplacesNode(this, dashboard));
        children.add(new StandardLibraryNode(this, dashboard));
        children.add(new ThirdPartyLibraryNode(this, dashboard));
    }

    @Override
    public String getLabel() {
        return "Software Collections";
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        return null;
    }

    public String getNodeId() {
        return ("softwareCollections");
    }

}
