/*
 * Pairs a group id with a sorted set of that group's members for JAXB, writing each member as a
 * user child element. It also lets callers look up one member by user id.
 */
package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The users of one delivery group, by group id. Ordered by group id.
 */
@XmlType(name = "delivery-group-user-group")
public class DeliveryGroupUserGroup implements Comparable<DeliveryGroupUserGroup> {

	private String id;
	/**
	 * Members are ordered by DeliveryGroupUser.compareTo, that is, by user id. A sorted set treats
	 * two members whose ids compare as 0 as the same element and keeps only one of them.
	 */
	private SortedSet<DeliveryGroupUser> users;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement(name = "user")
	public SortedSet<DeliveryGroupUser> getUsers() {
		return users;
	}

	public void setUsers(SortedSet<DeliveryGroupUser> users) {
		this.users = users;
	}

	/**
	 * @return the member with that user id, or null
	 */
	public DeliveryGroupUser getUserByID(String userId) {
		if (users != null && userId != null) {
			for (DeliveryGroupUser user : users) {
				if (userId.equals(user.getId()))
					return user;
			}
		}
		return null;
	}

	@Override
	public int compareTo(DeliveryGroupUserGroup o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
