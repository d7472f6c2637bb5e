/*
 * Carries the inputs for resolving a blueprint against the profile: the reason given at
 * construction, an offline flag and the profile changes the user accepted. The flow reads these
 * through the getters when it runs the step. Planning or update site failures surface as the
 * checked exceptions on transition.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A transition that requests resolution of the installer's blueprint against
 * the profile.
 */
public class ResolveBlueprintTransition extends AbstractTransition {

	/**
	 * False by default, so resolution is online unless setOffline(true) is called.
	 */
	private boolean offline;
	/**
	 * Null until setAcceptedChanges is called.
	 */
	private IAcceptedProfileChanges changes;
	private FreelanceRequiredReason reason;

	public ResolveBlueprintTransition(LauncherFlow flow, State state,
			FreelanceRequiredReason reason) {
		super(flow, state, true);
		this.reason = reason;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException,
			BadUpdateSiteException {
		return getFlow().transition(this, monitor);
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	@Override
	public IStatus validate() {
		// Always passes, since nothing set on this object is checked before the flow runs.
		return Status.OK_STATUS;
	}

	public void setAcceptedChanges(IAcceptedProfileChanges changes) {
		this.changes = changes;
	}

	public IAcceptedProfileChanges getAcceptedChanges() {
		return changes;
	}
	
	public FreelanceRequiredReason getReason(){
		return reason;
	}
}
