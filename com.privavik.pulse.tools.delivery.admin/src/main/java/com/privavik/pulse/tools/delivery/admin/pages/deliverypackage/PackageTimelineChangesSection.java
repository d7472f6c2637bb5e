/*
 * Shows promotion changes for one delivery package in a framed group that holds a
 * PromotionChangesVisualization. doCreateControls builds the group and the visualization, and it
 * must run before any refresh because modelChanged uses both fields. Model notifications pass
 * through modelUpdated, which filters them by package id and calls modelChanged. modelChanged
 * looks up the package's promotions from the console root and hands the last one, or null when
 * there are none, to the visualization together with the package and the group.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.tools.delivery.admin.help.AdminHelpLink;
import com.privavik.pulse.tools.delivery.admin.help.DeliveryHelpAction;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleVersionedModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.SortedSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PackageTimelineChangesSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

    private TransGroup group;
    private PromotionChangesVisualization changesVisualization;
    
    public PackageTimelineChangesSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    protected Control doCreateControls(Composite parent) {
        group = new TransGroup("promotiondetailsgroup", getDashboard().getBranding(), parent);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Preferred height of 200 pixels; the fill-and-grab settings above let the group grow past
        // it when there is free space.
        data.heightHint = 200;        
        group.setLayoutData(data);
        group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
        group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_timeline_promotions_changes));
        // No title is set on the group here. Instead, the group itself is passed to updateChanges
        // on every refresh, along with the package.
        changesVisualization = new PromotionChangesVisualization(getDashboard(), PromotionChangesVisualization.PromotionChangesDisplayMode.UPDATE_GROUP_TITLE);
        changesVisualization.createControls(group); 
        return group;
    }

    protected void modelUpdated(ModelObject... modelObjects) {
        DeliveryPackage deliveryPackage = getModelObject();
        for (ModelObject modelObject : modelObjects) {
            if (modelObject instanceof DeliveryPackage) {
                // A null current package lets any package through, but modelChanged then does
                // nothing. Each matching object triggers its own refresh, so a batch that holds
                // the same package twice refreshes twice.
                if (deliveryPackage==null || ((DeliveryPackage)modelObject).getId().equals(deliveryPackage.getId())) {                    
                    modelChanged();
                }
            }
        }        
    }
    
    protected void modelChanged() {
        DeliveryPackage aPackage = getModelObject();
        if (aPackage!=null) {
            SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot().getPackagePromotions(aPackage);
            PackagePromotion last = null;
            // SortedSet.last throws on an empty set, so an empty promotion history reaches the
            // visualization as a null promotion.
            if (!promotions.isEmpty()) {
                last = promotions.last(); 
            }
            changesVisualization.updateChanges(last, aPackage, group);
        }
    }
}
