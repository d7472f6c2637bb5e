/*
 * Holds the profile to uninstall for the welcome step of a profile uninstall. The profile field is
 * final, the only way forward is the acknowledge-welcome transition, and no blueprint is tied to
 * this state.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeUninstallProfileWelcomeTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.equinox.p2.engine.IProfile;

public class UninstallProfileWelcomeState extends AbstractState {

	private final IProfile profile;

	public UninstallProfileWelcomeState(LauncherFlow flow, IProfile profile) {
		super(flow);
		this.profile = profile;
	}

	public IProfile getProfile() {
		return profile;
	}

	public AcknowledgeUninstallProfileWelcomeTransition viaAcknowledgeWelcome() {
		return new AcknowledgeUninstallProfileWelcomeTransition(getFlow(), this);
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

}
