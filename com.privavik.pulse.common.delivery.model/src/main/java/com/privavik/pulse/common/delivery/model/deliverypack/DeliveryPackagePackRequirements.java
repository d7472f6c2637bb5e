/*
 * Keeps a sorted set of component ids, created lazily on the first add. Equality and the hash
 * depend on that set alone.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The components of a referenced pack that a package requires, by component id.
 */
@XmlType(name = "delivery-package-pack-requirements")
public class DeliveryPackagePackRequirements extends ModelObject {

	private SortedSet<IDValue> components;

	@XmlElement(name = "component")
	public SortedSet<IDValue> getComponents() {
		return components;
	}

	public void setComponents(SortedSet<IDValue> components) {
		this.components = components;
	}

	public void addComponent(IDValue component) {
		// The set is created as a TreeSet on the first add, so IDValue ordering decides duplicates
		// and a duplicate id is not stored twice. The parent is still set on the passed component,
		// even when it was a duplicate.
		if (components == null) {
			components = new TreeSet<IDValue>();
		}
		components.add(component);
		component.setParent(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Two instances are equal when their component sets match under
		// CompareUtil.equalsWithNull; no other state is compared.
		return obj instanceof DeliveryPackagePackRequirements && CompareUtil.equalsWithNull(components, ((DeliveryPackagePackRequirements) obj).components);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null set, consistent with the set-only equality.
		return Objects.hashCode(components);
	}
}
