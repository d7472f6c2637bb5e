/*
 * Wraps one library id so that the dependency sets of a library version are sorted and
 * deduplicated by that id alone.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Another third-party library that a library version needs, by id. Ordered and compared by id.
 */
@XmlType(name = "third-party-library-dependency")
public class ThirdPartyLibraryDependency implements Comparable<ThirdPartyLibraryDependency> {

	private String id;

	/**
	 * JAXB uses the no-argument constructor before it sets the id from the attribute.
	 */
	public ThirdPartyLibraryDependency() {
	}

	public ThirdPartyLibraryDependency(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(ThirdPartyLibraryDependency o) {
		// CompareUtil.nullSafeCompare lets a null id be ordered; equals and hashCode use the same
		// id, with 0 as the hash of null.
		return CompareUtil.nullSafeCompare(id, o.id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ThirdPartyLibraryDependency && CompareUtil.equalsWithNull(id, ((ThirdPartyLibraryDependency) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
