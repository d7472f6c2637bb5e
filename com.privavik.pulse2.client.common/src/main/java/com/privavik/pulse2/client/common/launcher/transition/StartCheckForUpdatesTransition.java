/*
 * Carries a blueprint ID for a check-for-updates step; transition hands this object to
 * LauncherFlow, which returns the next State. The ID is null until setBlueprintID is called, and
 * the step always reports itself as long running.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartCheckForUpdatesTransition extends AbstractTransition {

	private String blueprintID; 
	
	public StartCheckForUpdatesTransition(LauncherFlow flow, State state) {
		super(flow, state, false);
	}

	public void setBlueprintID(String blueprintID) {
		this.blueprintID = blueprintID;
	}
	
	public String getBlueprintID() {
		return this.blueprintID;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public boolean isLongRunning() {
		return true;
	}
}
