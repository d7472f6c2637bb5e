/*
 * Holds a group's id and name with a live, insertion-ordered set of members that callers fill
 * through getMembers.
 */
package com.privavik.pulse2.client.common.provisioning.user;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of a realm and its members.
 */
public class ClientGroup {

	private final int groupID;
	private final String groupName;
	/**
	 * ClientGroupMember has no equals, so two members with the same id are both kept.
	 */
	private final Set<ClientGroupMember> members = new LinkedHashSet<ClientGroupMember>();

	public ClientGroup(int groupID, String groupName) {
		this.groupID = groupID;
		this.groupName = groupName;
	}

	public int getGroupID() {
		return groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public Set<ClientGroupMember> getMembers() {
		return members;
	}
}
