/*
 * Marks the launcher's welcome step; it carries only the flow, reports no blueprint and is left
 * only by acknowledging the welcome.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeWelcomeTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class WelcomeState extends AbstractState {

	public WelcomeState(LauncherFlow flow) {
		super(flow);
	}

	public AcknowledgeWelcomeTransition viaAcknowledgeWelcome() {
		return new AcknowledgeWelcomeTransition(getFlow(), this);
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

}
