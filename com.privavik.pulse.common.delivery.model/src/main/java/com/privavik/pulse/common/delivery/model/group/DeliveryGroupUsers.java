/*
 * Wraps the whole membership report as the delivery-group-users root element, with each
 * DeliveryGroupUserGroup written as a group child. The sorted set orders the groups by their
 * compareTo, which uses the group id.
 */
package com.privavik.pulse.common.delivery.model.group;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The members of all delivery groups, as the server reports them.
 */
@XmlRootElement(name = "delivery-group-users")
public class DeliveryGroupUsers extends ImmutableModelObject {

	private SortedSet<DeliveryGroupUserGroup> groups;

	@XmlElement(name = "group")
	public SortedSet<DeliveryGroupUserGroup> getGroups() {
		return groups;
	}

	public void setGroups(SortedSet<DeliveryGroupUserGroup> groups) {
		this.groups = groups;
	}
}
