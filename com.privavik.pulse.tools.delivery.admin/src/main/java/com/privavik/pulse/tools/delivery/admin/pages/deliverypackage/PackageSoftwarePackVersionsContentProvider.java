/*
 * Narrows the inherited version listing to delivery packages by passing the superclass the
 * package's primary pack reference instead of the package.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.pages.softwarepack.SoftwarePackVersionsContentProvider;

/**
 * Content provider that returns versions of the package's primary pack.
 */
public class PackageSoftwarePackVersionsContentProvider extends SoftwarePackVersionsContentProvider {

	public Object[] getElements(Object element) {
		if(element instanceof DeliveryPackage) {
			DeliveryPackage packProxy = (DeliveryPackage) element;
			return super.getElements(AdvancedTeamDelegationHelper.getPrimaryPackReference(packProxy));
		}
		// Any input that is not a DeliveryPackage, including null, yields the inherited empty
		// array.
		return EMPTY_ARRAY;
	}
}
