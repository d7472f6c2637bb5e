/*
 * Passes an IPulseApplicationDelegate, fixed at construction, from its origin state into the flow,
 * which reads it back through getApplicationDelegate. validate always returns OK, so even a null
 * delegate is not rejected before the flow receives it.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LoadApplicationDelegateTransition extends AbstractTransition {

	private IPulseApplicationDelegate delegate;
	
	public LoadApplicationDelegateTransition(LauncherFlow flow, State origin, IPulseApplicationDelegate delegate) {
		super(flow, origin, true);
		this.delegate = delegate;
	}
	
	public IPulseApplicationDelegate getApplicationDelegate() {
		return delegate;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
