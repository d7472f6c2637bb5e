/*
 * Describes a server user as a nested JAXB type with four attributes. Equality, ordering and
 * hashing all rest on the id alone. Two instances with the same id but different names or emails
 * therefore compare as 0 and hash alike, which keeps sorted and hashed collections of users
 * consistent with each other.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.system;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A user known to the server, identified by login id. Equal when the ids are equal.
 */
@XmlType(name = "delivery-user")
public class DeliveryUser implements Comparable<DeliveryUser> {

	private String id;
	private String name;
	private String email;
	private long createdOn;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "email")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * When the user was created, in milliseconds since the epoch.
	 */
	@XmlAttribute(name = "created-on")
	public long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	@Override
	public int compareTo(DeliveryUser o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}

	/**
	 * The instanceof test is false for null and also accepts subclasses. Only the id is compared.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeliveryUser && CompareUtil.equalsWithNull(id, ((DeliveryUser) obj).id);
	}

	/**
	 * Hashes only the id, as equals compares it, so users that are equal get the same hash. A null
	 * id gives 0.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
