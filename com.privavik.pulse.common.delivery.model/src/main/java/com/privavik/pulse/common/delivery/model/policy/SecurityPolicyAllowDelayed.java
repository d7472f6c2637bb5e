package com.privavik.pulse.common.delivery.model.policy;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
/**
 * Updates may be put off by the user for the given number of days.
 */
@XmlType(name = "security-policy-allow-delayed")
public class SecurityPolicyAllowDelayed {

	private String within;

	@XmlAttribute(name = "within")
	public String getWithin() {
		return within;
	}

	public void setWithin(String within) {
		this.within = within;
	}
}
