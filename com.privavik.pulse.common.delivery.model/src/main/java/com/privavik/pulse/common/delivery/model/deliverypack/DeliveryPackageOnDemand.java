/*
 * Wraps one optional drag-to-install flag for a package, written as a child element through JAXB.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * On-demand settings of a package.
 */
@XmlType(name = "delivery-package-on-demand")
public class DeliveryPackageOnDemand extends ModelObject {

	private FlagValue dragToInstall;

	@XmlElement(name = "drag-to-install")
	public FlagValue getDragToInstall() {
		return dragToInstall;
	}

	public void setDragToInstall(FlagValue dragToInstall) {
		this.dragToInstall = dragToInstall;
	}

	/**
	 * Returns true when any flag object is set, regardless of the value it holds.
	 */
	public boolean hasDragToInstall() {
		return dragToInstall != null;
	}
}
