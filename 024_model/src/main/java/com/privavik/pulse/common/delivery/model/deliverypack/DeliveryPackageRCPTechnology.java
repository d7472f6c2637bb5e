package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The UI technology of an RCP product.
 */
@XmlEnum
public enum DeliveryPackageRCPTechnology {
	SWT_JFACE_BASED("SWT/JFace based");

	private final String label;

	private DeliveryPackageRCPTechnology(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
