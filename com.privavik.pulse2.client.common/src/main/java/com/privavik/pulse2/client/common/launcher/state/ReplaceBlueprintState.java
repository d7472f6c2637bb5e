/*
 * Holds an invitation for the step that replaces a blueprint, and offers only the
 * replace-blueprint transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.ReplaceBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;

public class ReplaceBlueprintState extends AbstractState {

	private ClientInvitation invite;

	public ReplaceBlueprintState(LauncherFlow flow, ClientInvitation invite) {
		super(flow);
		this.invite = invite;
	}

	public ReplaceBlueprintTransition viaReplaceBlueprint() {
		return new ReplaceBlueprintTransition(getFlow(), this);
	}

	public ClientInvitation getInvite() {
		return invite;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		// No blueprint is tied to this state, so callers must handle a null result; the invitation
		// is the only data it carries.
		return null;
	}

}
