/*
 * Passes itself to the launcher flow to start the installation and holds no settings of its own.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Requests the installation would commence using the user's settings.
 */
public class SetupInstallationTransition extends AbstractTransition {

	public SetupInstallationTransition(LauncherFlow flow, State state) {
		// Passes false as the third base argument, like the orphan profile, update site and
		// software selection transitions.
		super(flow, state, false);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

}
