package com.privavik.pulse2.client.common.provisioning.user;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A realm the user belongs to, with its groups; realms nest, -1 marks the top.
 */
public class ClientRealm {

	private final int realmID;
	private final int parentID;
	private final Set<ClientGroup> groups = new LinkedHashSet<ClientGroup>();

	public ClientRealm(int realmID, int parentID) {
		this.realmID = realmID;
		this.parentID = parentID;
	}

	public int getRealmID() {
		return realmID;
	}

	public int getParentID() {
		return parentID;
	}

	public Set<ClientGroup> getGroups() {
		return groups;
	}
}
