/*
 * Holds four policy references: access, environmental, security and delegation. Each is an id
 * value written as its own element. Any of them may be null, and its element is then left out.
 * Reading fills only those fields whose elements are present, so a missing element leaves that
 * default unset.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The policies that new packages get, by id.
 */
@XmlType(name = "default-policies")
public class DefaultPolicies extends ModelObject {

	private IDValue accessPolicy;
	private IDValue environmentalPolicy;
	private IDValue securityPolicy;
	private IDValue delegationPolicy;

	/**
	 * These element names are what stored configurations are read by; renaming one stops older
	 * files from filling the field.
	 */
	@XmlElement(name = "access-policy")
	public IDValue getAccessPolicy() {
		return accessPolicy;
	}

	public void setAccessPolicy(IDValue accessPolicy) {
		this.accessPolicy = accessPolicy;
	}

	@XmlElement(name = "environmental-policy")
	public IDValue getEnvironmentalPolicy() {
		return environmentalPolicy;
	}

	public void setEnvironmentalPolicy(IDValue environmentalPolicy) {
		this.environmentalPolicy = environmentalPolicy;
	}

	@XmlElement(name = "security-policy")
	public IDValue getSecurityPolicy() {
		return securityPolicy;
	}

	public void setSecurityPolicy(IDValue securityPolicy) {
		this.securityPolicy = securityPolicy;
	}

	@XmlElement(name = "delegation-policy")
	public IDValue getDelegationPolicy() {
		return delegationPolicy;
	}

	public void setDelegationPolicy(IDValue delegationPolicy) {
		this.delegationPolicy = delegationPolicy;
	}
}
