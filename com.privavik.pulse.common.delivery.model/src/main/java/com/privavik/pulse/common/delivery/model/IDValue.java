package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlType;

/**
 * A reference to another model object by its id. Ordered and compared by id; its parent is the
 * object that holds the reference.
 */
@XmlType(name = "id-value")
public class IDValue extends ModelObject implements Comparable<IDValue> {

	public IDValue() {
	}

	public IDValue(String id) {
		setId(id);
	}

	@Override
	public int compareTo(IDValue o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IDValue && CompareUtil.equalsWithNull(getId(), ((IDValue) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString() {
		return getId();
	}
}
