/*
 * Builds the top-level "Secure Packages" node, whose children are recomputed from the admin
 * console root on every getChildren call. It adds each pack family that is not a JetBrains family,
 * then each MY_SOFTWARE pack not already in one of those families, and sorts the result by label.
 * It has no parent and supplies no details page of its own. Each child node is obtained through
 * the model object's MasterDecorator.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackKind;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleDetailsPage;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class SecureDeliveryCenterNode extends AbstractMasterNode
        implements IIdentifiedMasterNode {

    public SecureDeliveryCenterNode(IAdminDashboard dashboard) {
        super(null, dashboard);
    }

    public List<AbstractMasterNode> getChildren() {
        List<AbstractMasterNode> result = new ArrayList<AbstractMasterNode>();
        // add all pack families that are not JetBrains IDEs
        Collection<SoftwarePackFamily> families = AdminConsoleRoot.getRoot()
                .getPackFamilies();
        // Collects the packs of every included family so the second loop can skip them; this
        // relies on SoftwarePack equality. Packs of skipped JetBrains families are never recorded
        // here, so such a pack can still appear on its own.
        Collection<SoftwarePack> primaries = new HashSet<SoftwarePack>();
        for (SoftwarePackFamily family : families) {
            if (JetBrainsPackVersionUtil.isJetBrainsFamily(family))
                continue;
            result.add(family.getDecorator(
                    MasterDecorator.class, this).getMasterNode());
            primaries.addAll(family.getPacks());
        }
        // then add all remaining packs not covered by a family
        for (SoftwarePack softwarePack : AdminConsoleRoot.getRoot()
                .getPacksByKind(SoftwarePackKind.MY_SOFTWARE)) {
            if (primaries.contains(softwarePack))
                continue;
            result.add(softwarePack.getDecorator(
                    MasterDecorator.class, this).getMasterNode());
        }
        // Sorts case-insensitively by label, so "beta" comes before "Gamma"; every child must
        // return a non-null label or the compare fails.
        Collections.sort(result, new NodeComparator());
        return result;
    }

    private static final class NodeComparator
            implements Comparator<AbstractMasterNode> {

        public int compare(AbstractMasterNode node1, AbstractMasterNode node2) {
            return node1.getLabel()
                    .compareToIgnoreCase(node2.getLabel());
        }

    }

    @Override
    public String getLabel() {
        return "Secure Packages";
    }

    protected ConsoleDetailsPage createDetailsPage(Composite parent) {
        // Returns no page, so selecting this node opens no details view.
        return null;
    }

    public String getNodeId() {
        return "securePackages";
    }

}
