/*
 * Carries no data of its own. Passing it to the flow with its origin state selects the flow
 * overload for this compile-time type. Any TransitionFailedException or
 * ProvisioningPlanningException from that overload reaches the caller.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public class DeclineSoftwareUpdatesTransition extends AbstractTransition {

	public DeclineSoftwareUpdatesTransition(LauncherFlow flow, State origin) {
		super(flow, origin, false);
	}

	public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
		return getFlow().transition(this, monitor);
	}
}
