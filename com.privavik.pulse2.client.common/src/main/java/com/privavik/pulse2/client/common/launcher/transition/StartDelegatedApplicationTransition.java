/*
 * Wraps an IPulseApplicationDelegate for the LauncherFlow; transition passes this object to the
 * flow and returns the State it produces.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartDelegatedApplicationTransition extends AbstractTransition {

	private IPulseApplicationDelegate delegate;

	public StartDelegatedApplicationTransition(LauncherFlow flow,
			State currentState) {
		super(flow, currentState, true);
	}

	public void setApplicationDelegate(IPulseApplicationDelegate delegate) {
		this.delegate = delegate;
	}
	
	public IPulseApplicationDelegate getApplicationDelegate() {
		return this.delegate;
	}

	/**
	 * Has no throws clause, so the flow method reached here throws no checked exception.
	 */
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}	

}
