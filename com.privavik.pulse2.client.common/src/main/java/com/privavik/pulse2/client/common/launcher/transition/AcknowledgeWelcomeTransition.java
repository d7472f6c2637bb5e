/*
 * A long-running transition that holds only its flow and origin. Running it hands the transition
 * to the flow, returns the flow's next state and passes TransitionFailedException up.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcknowledgeWelcomeTransition extends AbstractTransition {
	public AcknowledgeWelcomeTransition(LauncherFlow flow, State origin) {
	    super(flow, origin, true);
	}

    public State transition(IProgressMonitor monitor) throws TransitionFailedException {
        return getFlow().transition(this, monitor);
    }
}
