package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The UI technology of an RCP product: an Eclipse workbench, or plain SWT/JFace, which gets only
 * the updates API.
 */
@XmlEnum
public enum DeliveryPackageRCPTechnology {
	WORKBENCH_BASED("Eclipse workbench based"), SWT_JFACE_BASED("SWT/JFace based");

	private final String label;

	private DeliveryPackageRCPTechnology(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
