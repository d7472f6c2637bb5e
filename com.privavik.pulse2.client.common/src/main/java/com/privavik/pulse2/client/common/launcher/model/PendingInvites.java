/*
 * Collects what a user has chosen to invite to a blueprint: already-known members and groups, new
 * people identified only by email, the group mode, and the message's from, subject and body. The
 * constructor scans the blueprint's SHARED requirements once to build lookups of members shared
 * directly, members reached through a shared group, and shared group IDs. The is... queries and
 * countAlreadySharedGroupMembers answer from those lookups, while isNowSharingWithGroup scans the
 * queued group invites. The getters for the invite sets hand back the live sets, so callers can
 * add or remove entries through them.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PendingInvites {
	
	public enum InviteGroupMode {
		NO_GROUP, NEW_GROUP, ADD_TO_GROUP
	}
	
	/**
	 * Invitee not yet known to the server; equality and hashing use the email alone, so two
	 * entries with the same email but different names count as one in newUsersToInvite.
	 */
	public static class PlaceholderUser {
		private String displayName;
		private String email;
		
		public PlaceholderUser(String displayName, String email, int exists, int serverId) {
			this.displayName = displayName;
			this.email = email;
		}
		public String getDisplayName() {
			return displayName;
		}
		public String getEmail() {
			return email;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((email == null) ? 0 : email.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PlaceholderUser other = (PlaceholderUser) obj;
			if (email == null) {
				if (other.email != null)
					return false;
			} else if (!email.equals(other.email))
				return false;
			return true;
		}
		
		
	}
	
	private ClientUser user;
	private ClientBlueprint blueprint;
	private Set<ClientBlueprintSharedWithMember> existingUsersToInvite;
	private Set<ClientBlueprintSharedWithGroup> existingGroupsToInvite;
	private Set<PlaceholderUser> newUsersToInvite;

	private Set<Integer> sharedWithDirectMembers;
	/**
	 * Maps a member ID to the shared group that includes it; a member in several shared groups
	 * keeps whichever group was put last.
	 */
	private Map<Integer,ClientGroup> sharedWithMemberViaGroup;
	private Set<Integer> sharedWithGroups;

	/**
	 * Group mode starts as NO_GROUP; groupModeData is an untyped value that setGroupMode stores
	 * together with the mode.
	 */
	private InviteGroupMode groupMode = InviteGroupMode.NO_GROUP;
	private Object groupModeData;
	private boolean sendToAll = true;
	private String from;
	private String subject;
	private String body;

	public PendingInvites(ClientBlueprint blueprint, ClientUser user) {
		this.blueprint = blueprint;
		this.user = user;
		existingUsersToInvite = new HashSet<ClientBlueprintSharedWithMember>();
		existingGroupsToInvite = new HashSet<ClientBlueprintSharedWithGroup>();
		newUsersToInvite = new HashSet<PlaceholderUser>();
		sharedWithDirectMembers = new HashSet<Integer>();
		sharedWithMemberViaGroup = new HashMap<Integer, ClientGroup>();
		sharedWithGroups = new HashSet<Integer>();

		for (ClientBlueprintRequirement requirement : blueprint
				.getRequirementsByScope(ClientBlueprintRequirementScope.SHARED)) {
			if (requirement instanceof ClientBlueprintSharedWithMember) {
				sharedWithDirectMembers
						.add(((ClientBlueprintSharedWithMember) requirement)
								.getMemberID());
			}
			if (requirement instanceof ClientBlueprintSharedWithGroup) {
				int groupID = ((ClientBlueprintSharedWithGroup) requirement)
						.getGroupID();
				sharedWithGroups.add(groupID);
				// A group the user cannot resolve still counts as shared by ID but adds no members
				// to the via-group map.
				ClientGroup group = user.findGroupByGroupID(groupID);
				if (group != null) {
					for (ClientGroupMember member : group.getMembers()) {
						sharedWithMemberViaGroup.put(member.getMemberId(),
								group);
					}
				}

			}
		}

	}

	public ClientUser getUser() {
		return user;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public void addExistingUserToInvite(ClientBlueprintSharedWithMember shared) {
		existingUsersToInvite.add(shared);
	}
	
	public Set<ClientBlueprintSharedWithMember> getExistingUsersToInvite() {
		return existingUsersToInvite;
	}
	
	public void addExistingGroupToInvite(ClientBlueprintSharedWithGroup shared) {
		existingGroupsToInvite.add(shared);
	}
	
	public Set<ClientBlueprintSharedWithGroup> getExistingGroupsToInvite() {
		return existingGroupsToInvite;
	}
	
	public void addNewUserToInvite(PlaceholderUser invite) {
		newUsersToInvite.add(invite);
	}
	
	public Set<PlaceholderUser> getNewUsersToInvite() {
		return newUsersToInvite;
	}

	public boolean isSharedWithMemberDirectly(int memberID) {
		return sharedWithDirectMembers.contains(memberID);
	}

	public boolean isSharedWithMemberViaGroup(int memberID) {
		return sharedWithMemberViaGroup.keySet().contains(memberID);
	}
	
	public boolean isExistingGroup(int groupID) {
		return sharedWithGroups.contains(groupID);
	}

	/**
	 * Precondition: isSharedWithMemberViaGroup(memberID) is true; otherwise the map lookup gives
	 * null and the call throws NullPointerException.
	 */
	public String getGroupName(int memberID) {
		return sharedWithMemberViaGroup.get(memberID).getGroupName();
	}

	/**
	 * Counts how many of the group's members are already covered, directly or through any shared
	 * group. For example, a group of five with one direct member and two reached via another
	 * shared group gives 3. A group the user cannot find gives 0.
	 */
	public int countAlreadySharedGroupMembers(ClientBlueprintSharedWithGroup shared) {
		ClientGroup group = getUser().findGroupByGroupID(shared.getGroupID());
		if (group == null) {
			return 0;
		}
		int maxMembers = 0;
		for (ClientGroupMember member : group.getMembers()) {
			if (isSharedWithMemberDirectly(member.getMemberId())
					|| isSharedWithMemberViaGroup(member.getMemberId())) {
				maxMembers++;
			}
		}
		return maxMembers;
	}

	/**
	 * Returns the groups of the top realm in the blueprint realm's parent chain, where the top
	 * realm has parent ID -1. If the user no longer finds the blueprint's realm, the result is an
	 * empty set.
	 */
	public Collection<ClientGroup> getAvailableGroups() {
		ClientRealm container = getUser().getRealmByID(getBlueprint().getRealmID());
		if ( container == null ) {
			// blueprint container no longer exists?
			return new HashSet<ClientGroup>();
		}
		
		while ( container.getParentID() != -1 ) {
			container = getUser().getRealmByID(container.getParentID());
		}
		return container.getGroups();
	}
	
	public void setGroupMode(InviteGroupMode mode, Object data) {
		groupMode = mode;
		groupModeData = data;
	}
	
	public InviteGroupMode getGroupMode() {
		return groupMode;
	}
	
	public Object getGroupModeData() {
		return groupModeData;
	}
	
	public ClientGroup getGroup(int groupId) {
		return user.findGroupByGroupID(groupId);
	}

	/**
	 * The shared lookups stay as built from the constructor's user; replacing the user here
	 * affects only later lookups such as getGroup and getAvailableGroups.
	 */
	public void setUser(ClientUser clientUser) {
		user = clientUser;
	}

	public void setSendToAll(boolean sendToAll) {
		this.sendToAll = sendToAll;
	}

	public boolean isSendToAll() {
		return sendToAll;
	}

	public void setFrom(String from) {
		this.from = from;
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public String getBody() {
		return body;
	}

	/**
	 * Checks the groups queued in this session by ID, unlike isExistingGroup, which checks groups
	 * the blueprint was already shared with.
	 */
	public boolean isNowSharingWithGroup(int groupId) {
		for (ClientBlueprintSharedWithGroup g : existingGroupsToInvite) {
			if (g.getGroupID() == groupId) {
				return true;
			}
		}
		return false;
	}
}
