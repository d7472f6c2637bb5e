/*
 * A long-running transition gated on licence acceptance. The accepted flag starts false, the
 * caller sets it, and validate rejects the move until the flag is true. The transition also
 * carries a next state fixed at construction and exposed through getNextState.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AcceptLicensesTransition extends AbstractTransition {
	/**
	 * Defaults to false, so if setAllLicensesAccepted(true) is never called, validate returns the
	 * error status below.
	 */
	private boolean allLicensesAccepted;
	private State nextState;
	
	public AcceptLicensesTransition(LauncherFlow flow, State state, State nextState) {
	    super(flow, state, true);
	    this.nextState = nextState;
	}
	
	public State getNextState() {
	    return nextState;
	}
	
	public boolean isAllLicenesAccepted() {
		return allLicensesAccepted;
	}

	public void setAllLicensesAccepted(boolean allLicensesAccepted) {
		this.allLicensesAccepted = allLicensesAccepted;
	}

	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
            return getFlow().transition(this, monitor);
    }
	
	 @Override
	    public IStatus validate() {
	        if (!allLicensesAccepted) {
	            return createInvalidStatus("All licenses must be accepted to continue.");
	        }
	        return Status.OK_STATUS;
	    }
}
