/*
 * Leads out of its origin state with one flag, continueNotifications, which stays false until set.
 * transition passes this object to the flow, which may throw TransitionFailedException or
 * ProvisioningPlanningException.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public class DeclineBlueprintUpdatesTransition extends AbstractTransition {

	private boolean continueNotifications;
	
	public DeclineBlueprintUpdatesTransition(LauncherFlow flow, State origin) {
		super(flow, origin, false);
	}
	
	public boolean isContinueNotifications() {
		return continueNotifications;
	}
	
	/**
	 * Call this before transition so the flow receives the chosen value; if it is never called the
	 * flag stays false.
	 */
	public void setContinueNotifications(boolean continueNotifications) {
		this.continueNotifications=continueNotifications;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		return getFlow().transition(this, monitor);
	}
}
