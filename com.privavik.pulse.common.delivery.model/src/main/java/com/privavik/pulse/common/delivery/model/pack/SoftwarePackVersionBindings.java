package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a pack version binds to in the admin console: the wizard that creates its packages, its
 * optional software and its details page, by id.
 */
@XmlType(name = "software-pack-version-bindings")
public class SoftwarePackVersionBindings extends ModelObject {

	private IDValue createSequence;
	private IDValue optionalSoftware;
	private IDValue details;

	@XmlElement(name = "create-sequence")
	public IDValue getCreateSequence() {
		return createSequence;
	}

	public void setCreateSequence(IDValue createSequence) {
		this.createSequence = createSequence;
	}

	@XmlElement(name = "optional-software")
	public IDValue getOptionalSoftware() {
		return optionalSoftware;
	}

	public void setOptionalSoftware(IDValue optionalSoftware) {
		this.optionalSoftware = optionalSoftware;
	}

	@XmlElement(name = "details")
	public IDValue getDetails() {
		return details;
	}

	public void setDetails(IDValue details) {
		this.details = details;
	}
}
