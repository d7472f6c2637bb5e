/*
 * Holds an accepted invitation for the step that leads to a new install; acknowledging passes the
 * invitation on to the transition. It reports no blueprint.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeInviteTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

public class WelcomeAcceptInviteNewInstallState extends AbstractState {

	private ClientInvitation invite;

	public WelcomeAcceptInviteNewInstallState(LauncherFlow flow, ClientInvitation invite) {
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
