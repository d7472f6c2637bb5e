package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A model object that admins edit and commit under version control. Two objects are the same
 * object when they have the same class and id, whatever their versions hold; they sort by class
 * name, then id.
 */
@XmlTransient
public abstract class VersionedModelObject extends ModelObject implements Comparable<VersionedModelObject> {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The version-controlled root of this object; null until it is bound to versioned content.
	 */
	@XmlTransient
	public IVersionedRoot getRoot() {
		IContentProvider provider = getContentProvider();
		return provider instanceof IVersionedContentProvider ? ((IVersionedContentProvider) provider).getRoot() : null;
	}

	@Override
	public int compareTo(VersionedModelObject o) {
		if (this == o) {
			return 0;
		}
		int result = getClass().getName().compareTo(o.getClass().getName());
		return result != 0 ? result : CompareUtil.nullSafeCompare(id, o.id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return CompareUtil.equalsWithNull(id, ((VersionedModelObject) obj).id);
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode() * 31 + (id == null ? 0 : id.hashCode());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + "]";
	}
}
