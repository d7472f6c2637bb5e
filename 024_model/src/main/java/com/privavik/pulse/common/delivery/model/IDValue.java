package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to another model object by its id. Ordered and compared by id.
 */
@XmlType(name = "id-value")
public class IDValue implements Comparable<IDValue> {

	private String id;

	public IDValue() {
	}

	public IDValue(String id) {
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
	public int compareTo(IDValue o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IDValue && CompareUtil.equalsWithNull(id, ((IDValue) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
