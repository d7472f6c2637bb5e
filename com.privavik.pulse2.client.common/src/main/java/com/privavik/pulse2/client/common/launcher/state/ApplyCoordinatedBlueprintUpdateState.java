/*
 * Launcher state holding a set of blueprints that need updating together, plus the state to reach
 * afterwards. It offers a transition that applies the coordinated update or one that goes back.
 * The set and the final state are kept exactly as passed, without copying.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.ApplyCoordinatedBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

/**
 * State where the user is offered a coordinated update of several blueprints
 * that require updates, before going on to the final state.
 *
 */
public class ApplyCoordinatedBlueprintUpdateState extends AbstractState {

	private Set<ClientBlueprint> blueprintsNeedingUpdate;
	private State finalState;

	public ApplyCoordinatedBlueprintUpdateState(LauncherFlow flow, 
			Set<ClientBlueprint> blueprintsNeedingUpdate, State finalState) {
		super(flow);
		this.blueprintsNeedingUpdate = blueprintsNeedingUpdate;
		this.finalState = finalState;
	}

	public ClientBlueprint getBlueprint() {
		// Always null, because this state covers several blueprints rather than one; code that
		// calls getBlueprint on an AbstractState must allow for null.
		return null;
	}
	
	public Set<ClientBlueprint> getBlueprintsNeedingUpdate() {
		return blueprintsNeedingUpdate;
	}
	
	public State getFinalState() {
		return finalState;
	}
	
	public ApplyCoordinatedBlueprintUpdateTransition viaApplyCoordinatedUpdate() {
		return new ApplyCoordinatedBlueprintUpdateTransition(getFlow(), this);
	}
	
	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
	
}
