/*
 * Reply to pack validation with five error codes, 1 to 5. It carries the directory the pack would
 * go to as a target-directory attribute, and the missing dependencies as repeated dependency
 * elements.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.io.File;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "validate-software-pack-addition-response")
public class ValidateSoftwarePackAdditionResponse extends
		AbstractDeliveryWebServiceResponse {
	public static final int ERROR_INVALID_REQUEST = 1;

	public static final int ERROR_MISSING_REQUIREMENTS = 2;

	public static final int ERROR_WRONG_SERVER_VERSION = 3;

	public static final int ERROR_INSUFFICIENT_DISK_SPACE = 4;

	public static final int ERROR_ALREADY_INSTALLED = 5;

	private File targetDirectory;

	/**
	 * Left null unless set. setMissingRequirements stores the caller's set itself, not a copy.
	 */
	private SortedSet<SoftwarePackDependency> missingRequirements;

	public void setTargetDirectory(File targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	@XmlAttribute(name = "target-directory")
	public File getTargetDirectory() {
		return targetDirectory;
	}

	public void setMissingRequirements(
			SortedSet<SoftwarePackDependency> missingRequirements) {
		this.missingRequirements = missingRequirements;
	}

	@XmlElement(name = "dependency")
	public SortedSet<SoftwarePackDependency> getErrorMissingRequirements() {
		return missingRequirements;
	}

	/**
	 * Gives the annotated getErrorMissingRequirements a setter with the matching name, so JAXB can
	 * fill the set when reading XML. No Java code calls it, hence the warning suppression.
	 */
	@SuppressWarnings("unused")
	private void setErrorMissingRequirements(
			SortedSet<SoftwarePackDependency> missingRequirements) {
		setMissingRequirements(missingRequirements);
	}
}
