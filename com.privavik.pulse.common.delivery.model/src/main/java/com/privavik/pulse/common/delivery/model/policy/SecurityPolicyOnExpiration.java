/*
 * Holds the expiry choice as two optional flag elements, allow-use and deny-use, each tested by a
 * null check.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
/**
 * Whether a package may still be used once its access expires.
 */
@XmlType(name = "security-policy-on-expiration")
public class SecurityPolicyOnExpiration {

	private FlagValue allowUse;
	private FlagValue denyUse;

	@XmlElement(name = "allow-use")
	public FlagValue getAllowUse() {
		return allowUse;
	}

	public void setAllowUse(FlagValue allowUse) {
		this.allowUse = allowUse;
	}

	public boolean hasAllowUse() {
		return allowUse != null;
	}

	@XmlElement(name = "deny-use")
	public FlagValue getDenyUse() {
		return denyUse;
	}

	public void setDenyUse(FlagValue denyUse) {
		this.denyUse = denyUse;
	}

	/**
	 * Independent of hasAllowUse; both or neither can be true, because neither setter clears the
	 * other field.
	 */
	public boolean hasDenyUse() {
		return denyUse != null;
	}
}
