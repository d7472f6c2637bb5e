/*
 * Holds one entry of the server's principal package list: the package id, written as the XML
 * attribute id, and its delegation policy, written as the child element delegation-policy.
 * PrincipalDeliveryPackages finds entries by comparing this id.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.IDValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A package that secondary packages are delegated from, with the delegation policy that rules
 * them.
 */
@XmlType(name = "principal-package")
public class PrincipalPackage {

	private String id;
	private IDValue delegationPolicy;

	/**
	 * No-argument constructor, needed so JAXB can create the entry before filling it through the
	 * setters.
	 */
	public PrincipalPackage() {
	}

	public PrincipalPackage(String id, IDValue delegationPolicy) {
		this.id = id;
		this.delegationPolicy = delegationPolicy;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "delegation-policy")
	public IDValue getDelegationPolicy() {
		return delegationPolicy;
	}

	public void setDelegationPolicy(IDValue delegationPolicy) {
		this.delegationPolicy = delegationPolicy;
	}
}
