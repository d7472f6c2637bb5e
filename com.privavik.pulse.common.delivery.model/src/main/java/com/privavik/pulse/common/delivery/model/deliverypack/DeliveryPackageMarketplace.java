/*
 * Holds a marketplace id and an optional disabled flag for one package entry, bound to XML through
 * JAXB annotations on the getters. The id maps to an attribute and the flag to a child element.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The marketplace offered in a package, unless disabled.
 */
@XmlType(name = "delivery-package-marketplace")
public class DeliveryPackageMarketplace extends ModelObject {

	private String marketplaceId;
	private FlagValue disabled;

	@XmlAttribute(name = "marketplace-id")
	public String getMarketplaceId() {
		return marketplaceId;
	}

	public void setMarketplaceId(String marketplaceId) {
		this.marketplaceId = marketplaceId;
	}

	@XmlElement(name = "disabled")
	public FlagValue getDisabled() {
		return disabled;
	}

	public void setDisabled(FlagValue disabled) {
		this.disabled = disabled;
	}

	/**
	 * Returns true whenever a flag object is present, whatever value it holds; only a null field
	 * counts as not disabled.
	 */
	public boolean hasDisabled() {
		return disabled != null;
	}
}
