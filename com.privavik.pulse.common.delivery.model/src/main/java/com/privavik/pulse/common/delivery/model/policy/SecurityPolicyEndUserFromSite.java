/*
 * Models a three-way choice as three optional elements: a none flag, an allow-all flag and a list
 * of allowed sites, each with a presence test.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
/**
 * Whether users may add software from sites: not at all, from any site, or from listed sites.
 */
@XmlType(name = "security-policy-end-user-from-site")
public class SecurityPolicyEndUserFromSite {

	/**
	 * The class does not keep the three choices exclusive; setting one does not clear the others,
	 * so callers decide which wins when several are present.
	 */
	private FlagValue none;
	private FlagValue allowAll;
	/**
	 * Unlike the two flags, this carries data: its sites set names the allowed sites when it is
	 * present.
	 */
	private SecurityPolicyAllowFromSites allowFromSites;

	@XmlElement(name = "none")
	public FlagValue getNone() {
		return none;
	}

	public void setNone(FlagValue none) {
		this.none = none;
	}

	public boolean hasNone() {
		return none != null;
	}

	@XmlElement(name = "allow-all")
	public FlagValue getAllowAll() {
		return allowAll;
	}

	public void setAllowAll(FlagValue allowAll) {
		this.allowAll = allowAll;
	}

	public boolean hasAllowAll() {
		return allowAll != null;
	}

	@XmlElement(name = "allow-from-sites")
	public SecurityPolicyAllowFromSites getAllowFromSites() {
		return allowFromSites;
	}

	public void setAllowFromSites(SecurityPolicyAllowFromSites allowFromSites) {
		this.allowFromSites = allowFromSites;
	}

	public boolean hasAllowFromSites() {
		return allowFromSites != null;
	}
}
