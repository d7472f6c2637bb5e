package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The principal packages of the server, as the server reports them.
 */
@XmlRootElement(name = "principal-delivery-packages")
public class PrincipalDeliveryPackages extends ImmutableModelObject {

	private List<PrincipalPackage> principalPackages;

	@XmlElementWrapper(name = "principal-packages")
	@XmlElement(name = "principal-package")
	public List<PrincipalPackage> getPrincipalPackages() {
		return principalPackages;
	}

	public void setPrincipalPackages(List<PrincipalPackage> principalPackages) {
		this.principalPackages = principalPackages;
	}

	/**
	 * The principal package entry of the given package id; null when the package is not principal.
	 */
	public PrincipalPackage getPrincipalPackage(String id) {
		if (principalPackages != null) {
			for (PrincipalPackage principal : principalPackages) {
				if (principal.getId() != null && principal.getId().equals(id))
					return principal;
			}
		}
		return null;
	}

	/**
	 * True when the server lists the package among the principal packages.
	 */
	public boolean hasBeenPrincipal(String id) {
		return getPrincipalPackage(id) != null;
	}
}
