/*
 * Asks the launcher flow to resolve a blueprint update. It holds no fields, so the step depends
 * only on what the flow and the base class already have.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A transition that requests resolution of the installer's blueprint against
 * the profile.
 */
public class ResolveBlueprintUpdateTransition extends AbstractTransition {


	public ResolveBlueprintUpdateTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException,
			BadUpdateSiteException {
		// Besides transition failures, the flow may report planning errors or a bad update site
		// through the declared exceptions.
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		// Always passes, since there is no input to check.
		return Status.OK_STATUS;
	}
}
