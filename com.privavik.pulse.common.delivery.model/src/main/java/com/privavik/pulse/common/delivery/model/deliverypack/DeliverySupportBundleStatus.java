package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The state of a support bundle in the admin console.
 */
@XmlEnum
public enum DeliverySupportBundleStatus {
	UNREAD("Unread"),
	OPEN("Open"),
	CLOSED("Closed");

	private final String label;

	private DeliverySupportBundleStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
