package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A transition sent when the user opted to skip software updates when
 * prompted while launching the client.
 */
public class SkipSoftwareUpdatesTransition extends AbstractTransition {

	public SkipSoftwareUpdatesTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	/**
	 * May also throw a planning exception from the flow, which callers must handle besides
	 * transition failure.
	 */
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException, ProvisioningPlanningException {
		return getFlow().transition(this, monitor);
	}

}
