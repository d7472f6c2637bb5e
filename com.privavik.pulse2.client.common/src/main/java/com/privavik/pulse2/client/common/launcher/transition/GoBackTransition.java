/*
 * Has no data of its own. Handing it to the flow with its origin state selects the overload for
 * this type, and a TransitionFailedException from the flow reaches the caller.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class GoBackTransition extends AbstractTransition {

	public GoBackTransition(LauncherFlow flow, State origin) {
		super(flow, origin, false);
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

}
