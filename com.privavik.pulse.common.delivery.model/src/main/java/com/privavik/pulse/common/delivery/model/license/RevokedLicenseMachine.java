package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A machine whose use of a licence group was revoked. It stays revoked until it has a reappeared
 * time.
 */
@XmlType(name = "revoked-machine")
public class RevokedLicenseMachine {

	private int machineId;
	private Long reappeared;

	@XmlAttribute(name = "machine-id")
	public int getMachineId() {
		return machineId;
	}

	public void setMachineId(int machineId) {
		this.machineId = machineId;
	}

	@XmlAttribute(name = "reappeared")
	public Long getReappeared() {
		return reappeared;
	}

	public void setReappeared(Long reappeared) {
		this.reappeared = reappeared;
	}
}
