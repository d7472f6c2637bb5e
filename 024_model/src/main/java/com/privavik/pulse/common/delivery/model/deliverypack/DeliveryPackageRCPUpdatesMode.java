package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * How users of an RCP product get updates.
 */
@XmlEnum
public enum DeliveryPackageRCPUpdatesMode {
	UPDATES_UI("Eclipse updates UI");

	private final String label;

	private DeliveryPackageRCPUpdatesMode(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
