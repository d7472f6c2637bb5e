/*
 * Carries a request to begin a new installation to the launcher flow. It holds no data of its own,
 * so the flow does all the work.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class NewInstallTransition extends AbstractTransition {

	public NewInstallTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		// The flow's overload for this class runs the step and returns the state the launcher
		// moves to next.
		return getFlow().transition(this, monitor);

	}

}
