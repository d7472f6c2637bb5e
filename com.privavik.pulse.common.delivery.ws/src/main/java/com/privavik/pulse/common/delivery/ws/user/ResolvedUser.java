/*
 * Pairs a DeliveryUser with its system-admin flag and the sorted names of the groups it
 * administers or belongs to. The result is marshalled as a resolved-user element. Ordering comes
 * from the user id, while equality and hashing come from the wrapped user alone, so the flag and
 * group sets never affect identity.
 */
package com.privavik.pulse.common.delivery.ws.user;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "resolved-user")
public class ResolvedUser implements Comparable<ResolvedUser> {

	private DeliveryUser user;
	private boolean systemAdmin;
	/**
	 * Both group sets are marshalled as wrapped lists of group elements, under admin-of and
	 * member-of respectively.
	 */
	private SortedSet<String> adminsOfGroups;
	private SortedSet<String> membersOfGroups;

	public ResolvedUser() {
	}

	public ResolvedUser(DeliveryUser user, boolean systemAdmin,
			SortedSet<String> adminsOfGroups, SortedSet<String> membersOfGroups) {
		this.user = user;
		this.systemAdmin = systemAdmin;
		this.adminsOfGroups = adminsOfGroups;
		this.membersOfGroups = membersOfGroups;
	}

	@XmlElement(name = "delivery-user")
	public DeliveryUser getUser() {
		return user;
	}

	public void setUser(DeliveryUser user) {
		this.user = user;
	}

	@XmlAttribute(name = "system-admin")
	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	@XmlElementWrapper(name = "admin-of")
	@XmlElement(name = "group")
	public SortedSet<String> getAdminsOfGroups() {
		return adminsOfGroups;
	}

	public void setAdminsOfGroups(SortedSet<String> adminsOfGroups) {
		this.adminsOfGroups = adminsOfGroups;
	}

	@XmlElementWrapper(name = "member-of")
	@XmlElement(name = "group")
	public SortedSet<String> getMembersOfGroups() {
		return membersOfGroups;
	}

	public void setMembersOfGroups(SortedSet<String> membersOfGroups) {
		this.membersOfGroups = membersOfGroups;
	}

	/**
	 * Requires adminsOfGroups to be non-null; an empty set gives false.
	 */
	public boolean isAdminOfAnyGroup() {
		return !getAdminsOfGroups().isEmpty();
	}

	@Override
	public int compareTo(ResolvedUser resolvedUser) {
		if (this == resolvedUser) {
			return 0;
		}
		return CompareUtil.nullSafeCompare(getUser().getId(), resolvedUser
				.getUser().getId());
	}

	@Override
	public int hashCode() {
		// Delegates to the wrapped user, so user must be set before this object is hashed or
		// stored in a hash-based collection.
		return user.hashCode();
	}

	@Override
	public boolean equals(Object other) {

		// check for null
		if (other == null) {
			return false;
		}

		// check for different objects
		if (!(other instanceof ResolvedUser)) {
			return false;
		}

		// coerce to appropriate object
		ResolvedUser obj = (ResolvedUser) other;
		// Only the wrapped users are compared; two entries with different admin flags or groups
		// but equal users are equal.
		return this.user.equals(obj.user);
	}

}
