/*
 * A long-running transition that carries a client blueprint, fixed at construction and exposed
 * through getBlueprint, from its origin to the flow. Running it passes the whole transition to the
 * flow and returns the next state, and TransitionFailedException from the flow propagates.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApplySoftwareChangesTransition extends AbstractTransition {
	private ClientBlueprint blueprint;

	public ApplySoftwareChangesTransition(LauncherFlow flow, State origin, ClientBlueprint blueprint) {
	    super(flow, origin, true);
	    this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
}
