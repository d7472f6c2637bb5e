/*
 * Model decorator that reports build state for one delivery package: building and queue status
 * come from the package build monitor, and isBuildable combines delegation rights with the newest
 * promotion. initialize must receive a DeliveryPackage before the other methods are used, since
 * each of them works on that stored package.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.client.metavc.PackageBuildMonitorService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;

import java.util.SortedSet;
import org.eclipse.core.runtime.IStatus;

public class DeliveryPackageBuildingModelDecorator implements IModelDecorator {

	private DeliveryPackage deliveryPackage;
	
	public boolean isBuilding() {
		return PackageBuildMonitorService.getInstance().isBuilding(deliveryPackage);
	}
	
	public boolean isInQueue() {
		return PackageBuildMonitorService.getInstance().isInQueue(deliveryPackage);
	}
	
	public void initialize(ModelObject parent, Object data) {
		if (parent instanceof DeliveryPackage) {
			deliveryPackage = (DeliveryPackage)parent;
		}
	}

	public void modelReloaded() {
	} 
	
	/**
	 * A principal package is not buildable unless its delegation policy grants
	 * install-primary-package.
	 */
	public boolean isBuildable() {
		if (AdminConsoleRoot.getRoot().isPrincipalPackage(deliveryPackage.getId()) && !AdminConsoleRoot.getRoot().getDelegationPolicyForPackage(deliveryPackage).hasInstallPrimaryPackage()) {
			return false;
		}
		SortedSet<PackagePromotion> promotions = AdminConsoleRoot.getRoot().getPackagePromotions(deliveryPackage);
		PackagePromotion promotion = null;
		// A null or empty promotion set leaves promotion null, which makes the result false;
		// otherwise the last, highest-ordered promotion must have no built installers and no ERROR
		// severity.
		if (promotions != null && !promotions.isEmpty()) {
			promotion = promotions.last();
		}
		
		return promotion != null && !promotion.isInstallersBuilt() && !promotion.getStatus().matches(IStatus.ERROR);
	}
}
