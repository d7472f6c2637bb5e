/*
 * A long-running transition that carries an offline flag and a set of accepted profile changes to
 * the flow. Both are set once in the constructor and have no setters. Running it passes the
 * transition to the flow and returns the next state.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcknowledgeEnablementExpirationTransition extends AbstractTransition {

    private boolean offline;
    private IAcceptedProfileChanges acceptedChanges;
    
	public AcknowledgeEnablementExpirationTransition(LauncherFlow flow, State state, boolean offline, IAcceptedProfileChanges acceptedChanges) {
        super(flow, state, true);
        this.offline = offline;
        this.acceptedChanges = acceptedChanges;
	}
	
	/**
	 * Declares three checked exceptions, the most of any transition here, and each one thrown by
	 * the flow's overload passes straight up to the caller.
	 */
	public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException {
        return getFlow().transition(this, monitor);
    }
	
	public boolean isOffline() {
		return offline;
	}
	
	public IAcceptedProfileChanges getAcceptedChanges() {
	    return acceptedChanges;
	}
}
