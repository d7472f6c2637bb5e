/*
 * Carries no data of its own. transition passes this object to LauncherFlow to get the next State,
 * and isLongRunning also asks the flow instead of returning a fixed value, so the answer depends
 * on the flow.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartSelectInstallLaunchTransition extends AbstractTransition {

	public StartSelectInstallLaunchTransition(LauncherFlow flow, State state) {
		super(flow, state, false);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
	
	@Override
	public boolean isLongRunning() {
		return this.getFlow().isLongRunning(this);
	}
}
