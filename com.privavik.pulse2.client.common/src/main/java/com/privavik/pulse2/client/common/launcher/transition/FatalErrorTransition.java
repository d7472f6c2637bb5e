/*
 * Carries error details, a state to go back to and the blueprint involved into the flow. The back
 * state and blueprint are fixed at construction. The details are supplied later through
 * setDetails, and validate reports invalid until they are.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FatalErrorTransition extends AbstractTransition {

	/**
	 * Starts null, and validate returns an invalid status until setDetails stores a non-null
	 * value.
	 */
	private FatalErrorDetails details;
	private State backState;
	private ClientBlueprint blueprint;
	
	public FatalErrorTransition(LauncherFlow flow, State origin, State backState, ClientBlueprint blueprint) {
		super(flow, origin, false);
		this.backState=backState;
		this.blueprint=blueprint;
	}

	public FatalErrorDetails getDetails() {
		return details;
	}
	
	public void setDetails(FatalErrorDetails details) {
		this.details=details;
	}

	public State getBackState() {
		return backState;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
	
	@Override
	public IStatus validate() {
		if (details==null)
			return createInvalidStatus("Details must be set before continuing.");
		return Status.OK_STATUS;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
}
