/*
 * Holds an accepted invitation for the step where the user chooses what to do next, and hands that
 * same invitation to the acknowledge-invite transition. No blueprint is tied to this state.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeInviteTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

/**
 * Invite was accepted and now we must choose what to do.
 */
public class WelcomeAcceptInviteChooseActionState extends AbstractState {

	private ClientInvitation invite;

	public WelcomeAcceptInviteChooseActionState(LauncherFlow flow, ClientInvitation invite) {
		super(flow);
		this.invite = invite;
	}

	public AcknowledgeInviteTransition viaAcknowledgeInvite() {
		return new AcknowledgeInviteTransition(getFlow(), this, invite);
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

	public ClientInvitation getInvite() {
		return invite;
	}

}
