package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A member of a delivery group, by user id; an administrator of the group when the admin flag is
 * present. Ordered by id.
 */
@XmlType(name = "delivery-group-user")
public class DeliveryGroupUser implements Comparable<DeliveryGroupUser> {

	private String id;
	private FlagValue adminCapability;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "admin")
	public FlagValue getAdminCapability() {
		return adminCapability;
	}

	public void setAdminCapability(FlagValue adminCapability) {
		this.adminCapability = adminCapability;
	}

	public boolean hasAdminCapability() {
		return adminCapability != null;
	}

	@Override
	public int compareTo(DeliveryGroupUser o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
