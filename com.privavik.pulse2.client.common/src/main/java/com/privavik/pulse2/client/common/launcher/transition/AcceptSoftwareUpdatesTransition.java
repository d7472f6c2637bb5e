/*
 * A long-running transition that carries the set of software updates picked for its origin state.
 * The set stays null until setAcceptedUpdates is called, and validate refuses the move while it is
 * null or empty.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AcceptSoftwareUpdatesTransition extends AbstractTransition {	
	private Set<SoftwareUpdate> acceptedUpdates;
	
	public AcceptSoftwareUpdatesTransition(LauncherFlow flow, State state) {
	    super(flow, state, true);
	}

    public Set<SoftwareUpdate> getAcceptedUpdates() {
		return acceptedUpdates;
	}

	public void setAcceptedUpdates(Set<SoftwareUpdate> acceptedUpdates) {
		this.acceptedUpdates = acceptedUpdates;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
	    return getFlow().transition(this, monitor);
	}
	
	@Override
	public IStatus validate() {
		// Example: a set holding one update passes and returns OK. Both a null field and an empty
		// set return the error status.
		if (acceptedUpdates == null || acceptedUpdates.isEmpty()) {
		    return createInvalidStatus("At least one update must be selected.");
		}
		return Status.OK_STATUS;
	}	
}
