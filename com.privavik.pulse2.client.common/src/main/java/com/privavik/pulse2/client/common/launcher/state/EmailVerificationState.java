/*
 * Holds the pending invites while email verification is outstanding and offers two exits:
 * continuing to invite users with those same invites, or going back. The via methods only build
 * transition objects tied to this state and its flow, and nothing runs until a caller executes the
 * returned transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.ContinueInvitingUsersTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class EmailVerificationState extends AbstractState {

	private PendingInvites pendingInvites;
	
	public EmailVerificationState(LauncherFlow flow, PendingInvites pendingInvites ) {
		super( flow );
		this.pendingInvites = pendingInvites;
	}
	
	public PendingInvites getPendingInvites() {
		return pendingInvites;
	}
	
	/**
	 * The blueprint is read through pendingInvites, so a null pendingInvites makes this throw
	 * NullPointerException.
	 */
	public ClientBlueprint getBlueprint() {
		return pendingInvites.getBlueprint();
	}

	public ContinueInvitingUsersTransition viaContinueInvitingUsers() {
		return new ContinueInvitingUsersTransition( getFlow(), this, pendingInvites );
	}
	
	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}
}
