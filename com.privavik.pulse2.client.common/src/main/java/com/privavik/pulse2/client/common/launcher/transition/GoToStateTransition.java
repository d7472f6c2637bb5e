/*
 * Names a target state and an associated blueprint, both fixed at construction, and passes itself
 * to the flow, which reads them back through getToState and getBlueprint. Nothing here checks that
 * either value is non-null.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class GoToStateTransition extends AbstractTransition {

	private State toState;
	private ClientBlueprint blueprint;

	public GoToStateTransition(LauncherFlow flow, State origin, State toState,
			ClientBlueprint blueprint) {
		super(flow, origin, true);
		this.toState = toState;
		this.blueprint = blueprint;
	}

	public State getToState() {
		return toState;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

}
