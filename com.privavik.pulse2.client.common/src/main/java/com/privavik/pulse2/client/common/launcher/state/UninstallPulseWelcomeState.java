/*
 * Marks the welcome step before the client is uninstalled; it holds only the flow, reports no
 * blueprint, and moves on only when the welcome is acknowledged.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeUninstallPulseWelcomeTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class UninstallPulseWelcomeState extends AbstractState {

	public UninstallPulseWelcomeState(LauncherFlow flow) {
		super(flow);
	}

	public AcknowledgeUninstallPulseWelcomeTransition viaAcknowledgeWelcome() {
		return new AcknowledgeUninstallPulseWelcomeTransition(getFlow(), this);
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

}
