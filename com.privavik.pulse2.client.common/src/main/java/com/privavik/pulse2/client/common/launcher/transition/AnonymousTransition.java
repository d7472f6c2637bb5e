/*
 * A long-running transition that holds nothing but its flow and origin. The flow's overload for it
 * decides the next state, and any TransitionFailedException from there propagates to the caller.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class AnonymousTransition extends AbstractTransition {
	public AnonymousTransition(LauncherFlow flow, State origin) {
	    super(flow, origin, true);
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
        return getFlow().transition(this, monitor);
	}
}
