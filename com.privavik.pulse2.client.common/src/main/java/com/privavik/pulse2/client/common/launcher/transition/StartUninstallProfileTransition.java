/*
 * Names the installed p2 IProfile to remove and hands itself to LauncherFlow on transition.
 * validate reports an invalid status until setInstalledProfile has been given a non-null profile,
 * so the profile must be set before validation can pass. The step always reports itself as long
 * running.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.IProfile;

public class StartUninstallProfileTransition extends AbstractTransition {

	private IProfile installedProfile;
	
	public StartUninstallProfileTransition(LauncherFlow flow, State currentState) {
		super(flow, currentState, false);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public boolean isLongRunning() {
		return true;
	}
	
	@Override
	public IStatus validate() {
		// For example, a transition that is created and validated without a call to
		// setInstalledProfile fails here with the missing-profile message.
		if (installedProfile == null) {
			return createInvalidStatus("Could not find the profile to delete.");
		}
		return Status.OK_STATUS;
	}
	
	public void setInstalledProfile(IProfile installedProfile) {
		this.installedProfile = installedProfile;
	}
	
	public IProfile getInstalledProfile() {
		return installedProfile;
	}
}
