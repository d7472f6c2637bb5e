/*
 * Transition that asks the shared flow to perform a session-based login by passing itself to the
 * flow's transition method, whose returned State becomes the result. The third argument to super
 * is fixed to true for every instance.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.AbstractTransition;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Triggers login via session.
 * 
 */
public class LoginViaSessionTransition extends AbstractTransition {

	public LoginViaSessionTransition( LauncherFlow flow, State state ) {
		super( flow, state, true );
	}

	public State transition( IProgressMonitor monitor ) throws TransitionFailedException, ProvisioningPlanningException {
		return getFlow().transition( this, monitor );
	}
}
