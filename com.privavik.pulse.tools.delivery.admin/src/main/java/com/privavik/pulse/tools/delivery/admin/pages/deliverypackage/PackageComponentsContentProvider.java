/*
 * Lists the components of a package's primary pack reference, taken from the version returned by
 * first() on its versions. The package comes from the last DeliveryPackage input seen by
 * inputChanged, and the argument to getElements is ignored.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PackageComponentsContentProvider implements
		IStructuredContentProvider {

	private DeliveryPackage deliveryPackage;
	
	public void dispose() {
	}

	public Object[] getElements(Object inputElement) {
		return AdvancedTeamDelegationHelper.getPrimaryPackReference(deliveryPackage)
				.getVersions().first().getComponents().getComponents()
				.toArray();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof DeliveryPackage)
			deliveryPackage = (DeliveryPackage) newInput;
	}
}
