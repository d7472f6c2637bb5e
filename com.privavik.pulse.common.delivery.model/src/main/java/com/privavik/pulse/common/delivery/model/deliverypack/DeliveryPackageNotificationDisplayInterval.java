/*
 * Holds the repeat settings of a notification as a JAXB bean: an optional disabled flag element,
 * plus attributes for whether displays are limited, how many there are and how often they occur.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How often a notification is shown again, unless repeating is disabled.
 */
@XmlType(name = "delivery-package-notification-display-interval")
public class DeliveryPackageNotificationDisplayInterval extends ModelObject {

	private FlagValue disabled;
	private boolean limitDisplays;
	/**
	 * An int that stays 0 unless set; nothing here checks it against limitDisplays.
	 */
	private int numberOfDisplays;
	/**
	 * Null until set; JAXB omits a null attribute when writing the XML.
	 */
	private DeliveryPackageNotificationFrequency frequency;

	@XmlElement(name = "disabled")
	public FlagValue getDisabled() {
		return disabled;
	}

	public void setDisabled(FlagValue disabled) {
		this.disabled = disabled;
	}

	/**
	 * Tests only that a flag object is present, not the value it holds.
	 */
	public boolean hasDisabled() {
		return disabled != null;
	}

	@XmlAttribute(name = "limit-displays")
	public boolean isLimitDisplays() {
		return limitDisplays;
	}

	public void setLimitDisplays(boolean limitDisplays) {
		this.limitDisplays = limitDisplays;
	}

	@XmlAttribute(name = "number-of-displays")
	public int getNumberOfDisplays() {
		return numberOfDisplays;
	}

	public void setNumberOfDisplays(int numberOfDisplays) {
		this.numberOfDisplays = numberOfDisplays;
	}

	@XmlAttribute(name = "frequency")
	public DeliveryPackageNotificationFrequency getFrequency() {
		return frequency;
	}

	public void setFrequency(DeliveryPackageNotificationFrequency frequency) {
		this.frequency = frequency;
	}
}
