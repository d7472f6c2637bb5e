/*
 * Request to check whether a software pack can be added, answered with a
 * ValidateSoftwarePackAdditionResponse. It goes to the /pack/add/validate path with a null service
 * type. ID, version and title go out as attributes, while the requirements object and the required
 * disk space have no mapping annotations. It shares the pack-id and pack-version attribute names
 * with FinalizeSoftwarePackAdditionRequest.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionRequirements;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "validate-software-pack-addition-request")
public class ValidateSoftwarePackAdditionRequest extends
		DeliveryWebServiceRequest<ValidateSoftwarePackAdditionResponse> {

	private String packVersion;

	private SoftwarePackVersionRequirements requirements;

	private String packTitle;

	private String packID;

	/**
	 * A primitive long, so an unset value is 0 rather than null and cannot be told apart from an
	 * explicit zero.
	 */
	private long requiredDiskspace;

	public ValidateSoftwarePackAdditionRequest() {
		super(ValidateSoftwarePackAdditionResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(null, "/pack/add/validate");
	}

	@XmlAttribute(name = "pack-id")
	public String getPackID() {
		return packID;
	}

	public void setPackID(String packID) {
		this.packID = packID;
	}

	@XmlAttribute(name = "pack-version")
	public String getPackVersion() {
		return packVersion;
	}

	public void setPackVersion(String packVersion) {
		this.packVersion = packVersion;
	}

	public SoftwarePackVersionRequirements getRequirements() {
		return requirements;
	}

	public void setRequirements(SoftwarePackVersionRequirements requirements) {
		this.requirements = requirements;
	}

	@XmlAttribute(name = "pack-title")
	public String getPackTitle() {
		return packTitle;
	}

	public void setPackTitle(String packTitle) {
		this.packTitle = packTitle;
	}

	public long getRequiredDiskspace() {
		return requiredDiskspace;
	}

	public void setRequiredDiskspace(long requiredDiskspace) {
		this.requiredDiskspace = requiredDiskspace;
	}
}
