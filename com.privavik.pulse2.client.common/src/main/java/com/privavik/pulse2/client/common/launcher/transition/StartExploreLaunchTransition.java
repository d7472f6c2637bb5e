/*
 * Names the profile for the explore launch step and whether it runs offline; transition gives this
 * object to LauncherFlow and returns the State it chooses.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartExploreLaunchTransition extends AbstractTransition {

	private String profileID;
	/**
	 * Starts false until setOffline(true) is called.
	 */
	private boolean offline = false;

	public StartExploreLaunchTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public String getProfileID() {
		return profileID;
	}

	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}
	
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	public boolean isOffline() {
		return this.offline;
	}

}
