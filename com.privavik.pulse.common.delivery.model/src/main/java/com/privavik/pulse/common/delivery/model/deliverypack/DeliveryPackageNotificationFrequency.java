/*
 * Three repeat frequencies, each carrying a display label that getName returns.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import javax.xml.bind.annotation.XmlEnum;

/**
 * How often a repeating notification is shown.
 */
@XmlEnum
public enum DeliveryPackageNotificationFrequency {
	DAILY("Daily"),
	WEEKLY("Weekly"),
	MONTHLY("Monthly");

	private final String label;

	private DeliveryPackageNotificationFrequency(String label) {
		this.label = label;
	}

	/**
	 * Returns the label, for example Daily, rather than the constant name WEEKLY or DAILY.
	 */
	public String getName() {
		return label;
	}
}
