/*
 * Supplies viewer rows for one delivery package's notifications, merged into a TreeSet so they
 * come out in the notifications' natural order. For a secondary package, clones of the active
 * principal package's notifications, each marked fromPrincipal, are added before the package's
 * own. Any input that is not a DeliveryPackage yields an empty array.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class PackageNotificationsContentProvider implements
		IStructuredContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof DeliveryPackage) {
			DeliveryPackage deliveryPackage = (DeliveryPackage) inputElement;
			// Elements that compare equal are kept once, and the principal clones go in first, so
			// an own notification equal to a clone is not added by addAll.
			SortedSet<DeliveryPackageNotification> result = new TreeSet<DeliveryPackageNotification>();
			if (deliveryPackage.isSecondaryPackage()) {
				// A principal that is missing or not active returns null, and then only the
				// package's own notifications are listed.
				DeliveryPackage principalPackage = AdminConsoleRoot.getRoot()
						.getPackageByID(
								deliveryPackage.getPrincipalPackageId().getId(),
								AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
				if (principalPackage != null) {
					if ((principalPackage.getNotifications() != null)
							&& !principalPackage.getNotifications().isEmpty()) {
						// add copies of the principal's notifications,
						// marked as coming from the principal
						for (DeliveryPackageNotification notification : principalPackage
								.getNotifications()) {
							DeliveryPackageNotification newArtifact = notification
									.clone();
							newArtifact.setFromPrincipal(true);
							result.add(newArtifact);
						}
					}
				}
			}
			SortedSet packageArtifacts = deliveryPackage
					.getNotifications();
			if (packageArtifacts != null) {
				result.addAll(packageArtifacts);
			}

			return result.toArray();
		}
		return new Object[] {};
	}

}
