/*
 * Carries an email address, set after construction, from its origin state into the flow. Nothing
 * in this class checks that the address is well formed or non-empty before the flow receives it.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class ForgotPasswordTransition extends AbstractTransition {

	private String emailAddress;

	public ForgotPasswordTransition(LauncherFlow flow, State origin) {
		super(flow, origin, true);
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return this.emailAddress;
	}
	
}
