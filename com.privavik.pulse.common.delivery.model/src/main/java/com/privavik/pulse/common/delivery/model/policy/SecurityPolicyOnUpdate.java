/*
 * Describes update handling as three optional elements, each with its own presence test: two flags
 * and an allow-delayed element that carries a within attribute.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
/**
 * How updates reach users: at once, when they choose, or put off for a time.
 */
@XmlType(name = "security-policy-on-update")
public class SecurityPolicyOnUpdate {

	private FlagValue immediate;
	private FlagValue asDesired;
	/**
	 * Unlike the two flags, this carries data: its within value is kept as text and not parsed
	 * here.
	 */
	private SecurityPolicyAllowDelayed allowDelayed;

	@XmlElement(name = "immediate")
	public FlagValue getImmediate() {
		return immediate;
	}

	public void setImmediate(FlagValue immediate) {
		this.immediate = immediate;
	}

	public boolean hasImmediate() {
		return immediate != null;
	}

	@XmlElement(name = "as-desired")
	public FlagValue getAsDesired() {
		return asDesired;
	}

	public void setAsDesired(FlagValue asDesired) {
		this.asDesired = asDesired;
	}

	public boolean hasAsDesired() {
		return asDesired != null;
	}

	@XmlElement(name = "allow-delayed")
	public SecurityPolicyAllowDelayed getAllowDelayed() {
		return allowDelayed;
	}

	public void setAllowDelayed(SecurityPolicyAllowDelayed allowDelayed) {
		this.allowDelayed = allowDelayed;
	}

	/**
	 * True when the allow-delayed element is present, even if within is null or empty; the setters
	 * never clear the other two modes.
	 */
	public boolean hasAllowDelayed() {
		return allowDelayed != null;
	}
}
