/*
 * Carries an offline flag and an IAcceptedProfileChanges for trial or freelance enablement. Both
 * are given to the constructor, and no setters exist to change them afterwards. transition passes
 * this object to LauncherFlow and returns its State.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartTrialFreelanceEnablementTransition extends AbstractTransition {

	private boolean offline;
	private IAcceptedProfileChanges acceptedChanges;

	public StartTrialFreelanceEnablementTransition(LauncherFlow flow,
			State currentState, boolean offline, IAcceptedProfileChanges acceptedChanges) {
		super(flow, currentState, true);
		this.offline = offline;
		this.acceptedChanges = acceptedChanges;
	}
	
	/**
	 * Besides TransitionFailedException, this declares ProvisioningPlanningException and
	 * BadUpdateSiteException, so either can reach the caller from the flow.
	 */
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException,
			BadUpdateSiteException {
		return getFlow().transition(this, monitor);
	}

	public boolean isOffline() {
		return offline;
	}
	
	public IAcceptedProfileChanges getAcceptedChanges() {
		return acceptedChanges;
	}

}
