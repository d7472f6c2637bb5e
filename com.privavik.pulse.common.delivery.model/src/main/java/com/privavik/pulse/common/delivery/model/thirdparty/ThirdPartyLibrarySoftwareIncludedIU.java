package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Another exposed unit of the same library that comes along when an exposed unit is installed, by
 * installable unit id. Ordered by id.
 */
@XmlType(name = "third-party-library-software-included-iu")
public class ThirdPartyLibrarySoftwareIncludedIU implements Comparable<ThirdPartyLibrarySoftwareIncludedIU> {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlTransient
	public String getInstallableUnitId() {
		return id;
	}

	@Override
	public int compareTo(ThirdPartyLibrarySoftwareIncludedIU o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
