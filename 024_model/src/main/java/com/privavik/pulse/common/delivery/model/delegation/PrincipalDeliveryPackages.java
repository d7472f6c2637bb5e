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
}
