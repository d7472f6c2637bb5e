package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A software pack that a delivery package uses (by pack id), with the versions it accepts and
 * the pack components it requires. Ordered by pack id.
 */
@XmlType(name = "delivery-package-referenced-pack")
public class DeliveryPackageReferencedPack extends ModelObject implements Comparable<DeliveryPackageReferencedPack> {

	private DeliveryPackagePackVersions versions;
	private DeliveryPackagePackRequirements requirements;

	@XmlElement(name = "versions")
	public DeliveryPackagePackVersions getVersions() {
		return versions;
	}

	public void setVersions(DeliveryPackagePackVersions versions) {
		this.versions = versions;
	}

	@XmlElement(name = "requirements")
	public DeliveryPackagePackRequirements getRequirements() {
		return requirements;
	}

	public void setRequirements(DeliveryPackagePackRequirements requirements) {
		this.requirements = requirements;
	}

	@Override
	public int compareTo(DeliveryPackageReferencedPack o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
