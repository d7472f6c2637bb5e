/*
 * A long-running transition that carries a next state, chosen by the code that builds it, to the
 * flow. Running it hands the transition to the flow and returns the state the flow gives back, and
 * it declares no checked exceptions.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApplyAcceptedSoftwareUpdatesTransition extends AbstractTransition {
	private State nextState;

	public ApplyAcceptedSoftwareUpdatesTransition(LauncherFlow manager, State origin, State nextState) {
		super(manager, origin, true);
		this.nextState = nextState;
	}	
	
	public State getNextState() {
	    return nextState;
	}
	
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}	
}
