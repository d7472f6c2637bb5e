/*
 * Launcher state for inviting collaborators, built from a PendingInvites object whose blueprint
 * and user it copies at construction. The user can be replaced later, and the invites object is
 * updated at the same time so both point at the same user. A boolean choice decides which of two
 * transitions receives the shared invites.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectedCollaboratorsTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

/**
 * State where the user may invite collaborators for a blueprint. The user can
 * be replaced while in this state, which is passed on to the pending invites.
 *
 */
public class AddCollaboratorsState extends AbstractState {

	private final ClientBlueprint blueprint;
	private PendingInvites pendingInvites;
	private ClientUser user;

	public AddCollaboratorsState(LauncherFlow flow, PendingInvites pendingInvites) {
		super(flow);
		// Read once at construction; later calls to getBlueprint do not consult pendingInvites
		// again.
		this.blueprint = pendingInvites.getBlueprint();
		this.user = pendingInvites.getUser();
		this.pendingInvites = pendingInvites;
	}

	public PendingInvites getPendingInvites() {
		return pendingInvites;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public ClientUser getUser() {
		return user;
	}
	
	public void setUser(ClientUser user) {
		this.user = user;
		// Updating both keeps getUser and pendingInvites.getUser in step; setting only the field
		// would leave the invites with the old user.
		this.pendingInvites.setUser(user);
	}
	
	public AbstractTransition getTransition(boolean invite) {
		// false selects the continue-inviting transition and true the selected-collaborators
		// transition; for example, getTransition(true) returns the result of
		// viaSelectedCollaborators.
		if( !invite )
			return getOfferGroupInviteesTransition();
		else
			return viaSelectedCollaborators();
	}
	
	public ContinueInvitingUsersTransition getOfferGroupInviteesTransition() {
		return new ContinueInvitingUsersTransition(getFlow(), this, pendingInvites);
	}
	
	public SelectedCollaboratorsTransition viaSelectedCollaborators() {
		return new SelectedCollaboratorsTransition(getFlow(), this, pendingInvites);
	}
}
