/*
 * Carries two settings into the flow: an offline flag and the accepted profile changes. Both are
 * set after construction and stay false and null until set. transition can also pass on a
 * ProvisioningPlanningException from the flow.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ContinueResolveBlueprintTransition extends AbstractTransition {

	private boolean offline;
	private IAcceptedProfileChanges changes;
	
	public ContinueResolveBlueprintTransition(LauncherFlow flow, State origin) {
		super(flow, origin, true);
	}

	public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		return getFlow().transition(this, monitor);
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	/**
	 * Always valid because neither setting is required; a null accepted-changes value is passed on
	 * to the flow as it is.
	 */
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}
	
	public void setAcceptedChanges(IAcceptedProfileChanges changes) {
		this.changes=changes;
	}
	
	public IAcceptedProfileChanges getAcceptedChanges() {
		return changes;
	}
}
