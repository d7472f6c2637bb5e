/*
 * Shows live problems for one delivery package in a group titled "Package Problems" that wraps a
 * PromotionProblemsVisualization. doCreateControls creates the group and the visualization; both
 * fields must exist before modelChanged runs. modelUpdated keeps only DeliveryPackage
 * notifications whose id matches the shown package, then calls modelChanged. modelChanged fetches
 * the package's promotions from the console root and passes the last one in the set's order, or
 * null, to the visualization with the package and the group.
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

public class PackageTimelineProblemsSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

    private TransGroup group;
    private PromotionProblemsVisualization problemsVisualization;
    
    public PackageTimelineProblemsSection(IAdminDashboard dashboard) {
        super(dashboard);
    }

    protected Control doCreateControls(Composite parent) {
        // This uses the same group id as the changes section.
        group = new TransGroup("promotiondetailsgroup", getDashboard().getBranding(), parent);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The group fills and grabs space in both directions, and 200 pixels is only its preferred
        // height.
        data.heightHint = 200;        
        group.setLayoutData(data);
        group.setLayout(GridLayoutUtil.toGroupWithTableLayout(new GridLayout()));
        group.setText("Package Problems");
        group.addAction(new DeliveryHelpAction(getDashboard(), AdminHelpLink.package_timeline_live_problems));
        problemsVisualization = new PromotionProblemsVisualization(getDashboard());
        problemsVisualization.createControls(group); 
        return group;
    }

    protected void modelUpdated(ModelObject... modelObjects) {
        DeliveryPackage deliveryPackage = getModelObject();
        for (ModelObject modelObject : modelObjects) {
            if (modelObject instanceof DeliveryPackage) {
                // With no package shown, every DeliveryPackage passes this check, but modelChanged
                // then returns at once. Duplicates in one call each cause a separate refresh.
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
            // The guard is needed because last() throws NoSuchElementException on an empty set; an
            // empty history leaves last as null.
            if (!promotions.isEmpty()) {
                last = promotions.last(); 
            }
            // The group is handed over on each refresh so the visualization can work on the same
            // container it was built in.
            problemsVisualization.updateChanges(last, aPackage, group);
        }
    }
}
