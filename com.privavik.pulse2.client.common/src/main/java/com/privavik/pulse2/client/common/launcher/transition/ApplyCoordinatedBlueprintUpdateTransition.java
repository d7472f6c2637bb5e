/*
 * A long-running transition that stores no data of its own. It reads the blueprints needing update
 * and the final state from its origin on every call, so they always reflect the current origin.
 * That origin must be an ApplyCoordinatedBlueprintUpdateState, including after any initOrigin
 * call.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.ApplyCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApplyCoordinatedBlueprintUpdateTransition extends AbstractTransition {

	public ApplyCoordinatedBlueprintUpdateTransition(LauncherFlow flow, State origin) {
		super(flow, origin, true);
	}

	public Set<ClientBlueprint> getBlueprintsNeedingUpdate() {
		// The cast throws ClassCastException if the origin is any other kind of state.
		return ((ApplyCoordinatedBlueprintUpdateState) getOrigin()).getBlueprintsNeedingUpdate();
	}
	
	public State getNextState() {
	    return ((ApplyCoordinatedBlueprintUpdateState) getOrigin()).getFinalState();
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
}
