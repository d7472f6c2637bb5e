/*
 * Holds the pending invites for the step that offers a group to invitees, and builds the ways out
 * of it: continuing to invite users, which carries the same invites object forward, or going back.
 * The blueprint it reports is read from those invites, so getBlueprint needs a non-null invites
 * object.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * We offer a group to invitees.
 */
public class OfferGroupForInviteesState extends AbstractState {

	private PendingInvites pendingInvites;

	public OfferGroupForInviteesState(LauncherFlow flow, PendingInvites pendingInvites) {
		super(flow);
		this.pendingInvites = pendingInvites;
	}

	public PendingInvites getPendingInvites() {
		return pendingInvites;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return pendingInvites.getBlueprint();
	}

	public ContinueInvitingUsersTransition viaContinueInvitingUsers() {
		return new ContinueInvitingUsersTransition(getFlow(), this, pendingInvites);
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}

}
