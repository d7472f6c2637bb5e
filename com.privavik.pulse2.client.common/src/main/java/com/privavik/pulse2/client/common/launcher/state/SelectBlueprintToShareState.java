/*
 * Holds the user, the group and the set of candidate blueprints for choosing which blueprint to
 * share with a group, and lazily builds the PendingInvites model from the current blueprint and
 * user. The cached model is kept in step with edits: setUser pushes the new user into it, and
 * setBlueprint discards it so the next getPendingInvites rebuilds it. viaSelectedBlueprint always
 * goes through getPendingInvites, so the transition gets a built model.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.SelectedBlueprintToShareTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.Set;

/**
 * It is used to select a blueprint among the ones that are available to share
 * with the group.
 */
public class SelectBlueprintToShareState extends AbstractState {

	private ClientUser user;
	private ClientGroup group;
	/**
	 * The constructor leaves this null until setBlueprint is called.
	 */
	private ClientBlueprint blueprint;
	private PendingInvites pendingInvites;
	private Set<ClientBlueprint> toShare;

	public SelectBlueprintToShareState(LauncherFlow flow, ClientUser user, ClientGroup group,
			Set<ClientBlueprint> toShare) {
		super(flow);
		this.user = user;
		this.group = group;
		this.toShare = toShare;
	}

	public PendingInvites getPendingInvites() {
		// Built on first request; if called before setBlueprint, the model is created with a null
		// blueprint.
		if (pendingInvites == null) {
			pendingInvites = new PendingInvites(blueprint, user);
			// This local variable shadows the group field, so the field is reached through
			// this.group to copy its name and ID into the group entry added to the invites.
			ClientBlueprintSharedWithGroup group = new ClientBlueprintSharedWithGroup();
			group.setDisplayedAs(this.group.getGroupName());
			group.setGroupID(this.group.getGroupID());
			pendingInvites.addExistingGroupToInvite(group);
		}
		return pendingInvites;
	}

	public Set<ClientBlueprint> getBlueprintsToShare() {
		return toShare;
	}

	public ClientUser getUser() {
		return user;
	}

	public void setUser(ClientUser user) {
		this.user = user;
		// propagate changes to model
		if (pendingInvites != null)
			pendingInvites.setUser(user);
	}

	public SelectedBlueprintToShareTransition viaSelectedBlueprint() {
		return new SelectedBlueprintToShareTransition(getFlow(), this, getPendingInvites());
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
		// Dropping the cached model forces a rebuild with the new blueprint, because the model
		// gets its blueprint only when it is built here.
		pendingInvites = null;
	}

}
