/*
 * Starts a build of the assigned delivery package when the widget is selected, unless the
 * package's building decorator reports a build already in progress. With no package set, the click
 * does nothing.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryPackageBuildingModelDecorator;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class BuildPackageActionListener extends SelectionAdapter {
	private DeliveryPackage deliveryPackage;

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (deliveryPackage != null) {
			DeliveryPackageBuildingModelDecorator buildingDecoraor = deliveryPackage
					.getDecorator(DeliveryPackageBuildingModelDecorator.class,
							null);
			if (!buildingDecoraor.isBuilding()) {
				// Progress goes to a NullProgressMonitor, so nothing about the build's progress is
				// shown from here.
				DeliveryDataService.getInstance().buildPackage(deliveryPackage,
						new NullProgressMonitor());
			}
		}

	}

	public void setDeliveryPackage(DeliveryPackage deliveryPackage) {
		this.deliveryPackage = deliveryPackage;
	}

	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}
}
