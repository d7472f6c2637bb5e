/*
 * Launcher state holding a blueprint whose update is to be resolved. It offers a transition that
 * resolves the update and one that reports a fatal error for that blueprint, and each call makes a
 * new transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * State in which an update of the given blueprint is resolved.
 * 
 *
 */
public class BlueprintResolvingUpdateState extends AbstractState {

	private ClientBlueprint blueprint;
	
	public BlueprintResolvingUpdateState(LauncherFlow flow, ClientBlueprint blueprint) {
		super(flow);
		this.blueprint = blueprint;
	}

	public ResolveBlueprintUpdateTransition viaResolveUpdate() {
		return new ResolveBlueprintUpdateTransition(getFlow(), this);
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public FatalErrorTransition viaFatalError() {
		// Uses the same fatal-error call shape as the resolving state: null in the third position
		// and the blueprint passed explicitly.
		return new FatalErrorTransition(getFlow(), this, null, this.blueprint);
	}
}
