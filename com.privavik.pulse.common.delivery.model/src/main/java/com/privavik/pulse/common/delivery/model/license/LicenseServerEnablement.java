package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The licence enables the delivery server itself, as a full or an evaluation licence.
 */
@XmlType(name = "license-server-enablement")
public class LicenseServerEnablement extends LicenseEnablement {

	private boolean evaluation;

	@XmlAttribute(name = "evaluation")
	public boolean isEvaluation() {
		return evaluation;
	}

	public void setEvaluation(boolean evaluation) {
		this.evaluation = evaluation;
	}
}
