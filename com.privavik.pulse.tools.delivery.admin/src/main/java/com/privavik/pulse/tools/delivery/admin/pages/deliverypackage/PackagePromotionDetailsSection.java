/*
 * Shows the changes made by a delivery package's last promotion, with the drawing left to a
 * PromotionChangesVisualization placed inside a group. doCreateControls builds the group and the
 * visualization, and modelChanged later asks the root for the package's promotions and passes the
 * last one, or null when there are none, to updateChanges. modelUpdated refreshes when an updated
 * DeliveryPackage has the current package's id, or whenever no package is set.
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

public class PackagePromotionDetailsSection extends ConsoleVersionedModelObjectSection<DeliveryPackage> {

	private TransGroup group;
	private PromotionChangesVisualization changesVisualization;
	
	public PackagePromotionDetailsSection(IAdminDashboard dashboard) {
		super(dashboard);
	}
	
	@Override
	protected Control doCreateControls(Composite parent) {
		group = new TransGroup("promotiondetailsgroup",this.getDashboard().getBranding(),parent);
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,true);
		group.setLayoutData(gd);
		
		GridLayout groupLayout = new GridLayout();
		groupLayout = GridLayoutUtil.toGroupWithTableLayout(groupLayout);
		group.setLayout(groupLayout);
		
		group.addAction(new DeliveryHelpAction(this.getDashboard(),
				AdminHelpLink.package_timeline_promotions_changes));
		
		// UPDATE_GROUP_TITLE mode is paired with passing the group itself to updateChanges in
		// modelChanged.
		changesVisualization = new PromotionChangesVisualization(getDashboard(),
				PromotionChangesVisualization.PromotionChangesDisplayMode.UPDATE_GROUP_TITLE);
		changesVisualization.createControls(this.group);
		
		return group;
	}
	
	@Override
	protected void modelUpdated(ModelObject ... updatedObjects) {
		DeliveryPackage currentPackage = getModelObject();
		
        for (ModelObject updatedObject : updatedObjects) {
            if (updatedObject instanceof DeliveryPackage
                    && (currentPackage == null || ((DeliveryPackage)updatedObject).getId().equals(currentPackage.getId()))) {
                modelChanged();
            }
        }
	}

	@Override
	protected void modelChanged() {
		DeliveryPackage currentPackage = getModelObject();
		
		if (currentPackage != null) {
	        SortedSet<PackagePromotion> packagePromotions = AdminConsoleRoot.getRoot().getPackagePromotions(currentPackage);
	        
	        PackagePromotion latestPromotion = null;
	        if (!packagePromotions.isEmpty()) {
	            latestPromotion = packagePromotions.last();
	        }
	        
	        changesVisualization.updateChanges(latestPromotion, currentPackage, group);
		}
	}

}
