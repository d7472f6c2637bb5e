/*
 * Holds a ClientBlueprint for the add/remove-software step and, on transition, passes itself to
 * the shared LauncherFlow to get the next State. Unlike transitions that pass true to the
 * AbstractTransition constructor, this one passes false.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartAddRemoveSoftwareTransition extends AbstractTransition {

	private ClientBlueprint blueprint;
	
	public StartAddRemoveSoftwareTransition(LauncherFlow flow, State currentState) {
		super(flow, currentState, false);
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return this.blueprint;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
	
	@Override
	public boolean isLongRunning() {
		// Fixed answer, whatever blueprint is set.
		return true;
	}
}
