/*
 * Leads out of a ConfirmCoordinatedBlueprintUpdateState. It exposes that state's blueprints
 * needing update and a next state fixed at construction, then hands itself to the flow to perform
 * the move.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.ConfirmCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ConfirmCoordinatedBlueprintUpdateTransition extends
		AbstractTransition {

	private State finalState;
	
	public ConfirmCoordinatedBlueprintUpdateTransition(LauncherFlow flow, State origin,
			State finalState) {
		super(flow, origin, true);
		this.finalState = finalState;
	}

	/**
	 * The origin must be a ConfirmCoordinatedBlueprintUpdateState; any other origin makes this
	 * cast throw ClassCastException.
	 */
	public Set<ClientBlueprint> getBlueprintsNeedingUpdate() {
		return ((ConfirmCoordinatedBlueprintUpdateState)getOrigin()).getBlueprintsNeedingUpdate();
	}
	
	public State getNextState() {
		return finalState;
	}
	
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}

}
