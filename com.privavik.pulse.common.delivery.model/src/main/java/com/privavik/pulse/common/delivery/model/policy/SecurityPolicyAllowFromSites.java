/*
 * Wraps the sorted set of allowed site ids, written inside a sites element with one site child per
 * entry, and gives the wrapper value equality based on that set.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.IDValue;

import java.util.Objects;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The update sites that users may add software from.
 */
@XmlType(name = "security-policy-allow-from-sites")
public class SecurityPolicyAllowFromSites {

	private SortedSet<IDValue> sites;

	@XmlElementWrapper(name = "sites")
	@XmlElement(name = "site")
	public SortedSet<IDValue> getSites() {
		return sites;
	}

	public void setSites(SortedSet<IDValue> sites) {
		this.sites = sites;
	}

	@Override
	public boolean equals(Object obj) {
		// Set equality ignores order and implementation. Two wrappers with null sets are equal,
		// and in that case hashCode gives 0 from Objects.hashCode.
		return obj instanceof SecurityPolicyAllowFromSites && Objects.equals(sites, ((SecurityPolicyAllowFromSites) obj).sites);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(sites);
	}
}
