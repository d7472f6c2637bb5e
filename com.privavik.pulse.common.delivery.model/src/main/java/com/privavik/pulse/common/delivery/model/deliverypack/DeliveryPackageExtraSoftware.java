/*
 * Carries the installable units and software that a policy adds. They are held as two sorted sets
 * written under the included-ius and included-software wrappers, the same element names
 * DeliveryPackage uses. Both sets start null and are replaced whole through the setters; the class
 * itself adds no logic.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Extra software that an environmental policy adds to the packages using it.
 */
@XmlType(name = "delivery-package-extra-software")
public class DeliveryPackageExtraSoftware extends ModelObject {

	/**
	 * Entries are ordered by their compareTo, reference then id, so an entry matching one already
	 * present on both is not added again.
	 */
	private SortedSet<DeliveryPackageIncludeExposedIU> includedIUs;
	private SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware;

	@XmlElementWrapper(name = "included-ius")
	@XmlElement(name = "iu")
	public SortedSet<DeliveryPackageIncludeExposedIU> getIncludedIUs() {
		return includedIUs;
	}

	public void setIncludedIUs(SortedSet<DeliveryPackageIncludeExposedIU> includedIUs) {
		this.includedIUs = includedIUs;
	}

	@XmlElementWrapper(name = "included-software")
	@XmlElement(name = "software")
	public SortedSet<DeliveryPackageIncludeExposedSoftware> getIncludedSoftware() {
		return includedSoftware;
	}

	public void setIncludedSoftware(SortedSet<DeliveryPackageIncludeExposedSoftware> includedSoftware) {
		this.includedSoftware = includedSoftware;
	}
}
