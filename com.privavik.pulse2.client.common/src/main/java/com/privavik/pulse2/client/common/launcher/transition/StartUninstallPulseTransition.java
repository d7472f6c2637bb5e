/*
 * Carries no data: transition hands this object to LauncherFlow and returns its State, and false
 * is passed as the third AbstractTransition constructor argument.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartUninstallPulseTransition extends AbstractTransition {

	public StartUninstallPulseTransition(LauncherFlow flow, State currentState) {
		super(flow, currentState, false);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
}
