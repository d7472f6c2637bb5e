package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * How users of an RCP product get updates: through the simple updates API that the product calls,
 * or the updates UI integrated into a workbench.
 */
@XmlEnum
public enum DeliveryPackageRCPUpdatesMode {
	UPDATES_API("Updates API"), UPDATES_UI("Eclipse updates UI");

	private final String label;

	private DeliveryPackageRCPUpdatesMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
