package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.FreelanceState;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The logged-in user as the server describes it: anonymous or not, a verified e-mail or not, the
 * freelance state, and the realms with their groups.
 */
public class ClientUser {

	private final int id;
	private final boolean anonymous;
	private final boolean verifiedEmail;
	private final FreelanceState freelance;
	private final Map<Integer, ClientRealm> realms = new LinkedHashMap<Integer, ClientRealm>();

	public ClientUser(int id, boolean anonymous, boolean verifiedEmail, FreelanceState freelance) {
		this.id = id;
		this.anonymous = anonymous;
		this.verifiedEmail = verifiedEmail;
		this.freelance = freelance;
	}

	public int getId() {
		return id;
	}

	public boolean isAnonymous() {
		return anonymous;
	}

	public boolean hasVerifiedEmail() {
		return verifiedEmail;
	}

	public FreelanceState isFreelance() {
		return freelance;
	}

	public void addRealm(ClientRealm realm) {
		realms.put(realm.getRealmID(), realm);
	}

	public ClientRealm getRealmByID(int realmID) {
		return realms.get(realmID);
	}

	/**
	 * @return the group of that id in any of the user's realms, or null
	 */
	public ClientGroup findGroupByGroupID(int groupID) {
		for (ClientRealm realm : realms.values())
			for (ClientGroup group : realm.getGroups())
				if (group.getGroupID() == groupID)
					return group;
		return null;
	}
}
