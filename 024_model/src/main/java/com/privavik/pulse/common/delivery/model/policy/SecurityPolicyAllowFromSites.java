package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.URIValue;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
/**
 * The update sites that users may add software from.
 */
@XmlType(name = "security-policy-allow-from-sites")
public class SecurityPolicyAllowFromSites {

	private SortedSet<URIValue> sites;

	@XmlElementWrapper(name = "sites")
	@XmlElement(name = "site")
	public SortedSet<URIValue> getSites() {
		return sites;
	}

	public void setSites(SortedSet<URIValue> sites) {
		this.sites = sites;
	}
}
