/*
 * Reports the outcome of an import validation: a version-mismatch flag as an attribute and one
 * package-validation element per checked package, in package id order.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "import-packages-validate-response")
public class APIImportPackagesValidationResponse extends
		AbstractDeliveryWebServiceResponse {

	/**
	 * False unless set; as a primitive it is always written.
	 */
	private boolean versionMismatch;
	private SortedSet<APIImportPackagesValidationPackage> packagesValidation;

	public APIImportPackagesValidationResponse() {
	}
	
	@XmlAttribute(name="version-mismatch")
	public boolean isVersionMismatch() {
		return versionMismatch;
	}

	public void setVersionMismatch(boolean versionMismatch) {
		this.versionMismatch = versionMismatch;
	}
	
	/**
	 * No wrapper element, so entries sit directly under the root; a null set writes none.
	 */
	@XmlElement(name = "package-validation")
	public SortedSet<APIImportPackagesValidationPackage> getPackagesValidation() {
		return packagesValidation;
	}

	public void setPackagesValidation(
			SortedSet<APIImportPackagesValidationPackage> packagesValidation) {
		this.packagesValidation = packagesValidation;
	}

	
}
