/*
 * Describes a direct install-and-launch of one profile: the profile ID, whether a full validation
 * is wanted, and whether the request comes straight from the installer. LauncherFlow reads these
 * values when transition passes this object to it. The backgroundable-aware and
 * install-complete-listener setters write onto the shared flow instead of onto this object, so
 * their effect reaches the flow itself.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartDirectInstallLaunchTransition extends AbstractTransition {

	private String profileID;
	/**
	 * Like fullValidate, this starts false until its setter runs.
	 */
	private boolean fullValidate;
	private boolean directFromInstaller;

	public StartDirectInstallLaunchTransition(LauncherFlow flow, State state) {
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
	
	public void setFullValidate(boolean fullValidate) {
		this.fullValidate = fullValidate;
	}
	
	public boolean isFullValidate() {
		return this.fullValidate;
	}

	public void setBackgroundableAware(IBackgroundableOperationAware ba) {
		getFlow().setBackgroundableAware(ba);
	}
	
	public void setDirectFromInstaller(boolean directFromInstaller) {
		this.directFromInstaller = directFromInstaller;
	}
	
	public boolean isDirectFromInstaller() {
		return directFromInstaller;
	}
	
	public void setInstallCompleteListener(IInstallCompleteListener listener) {
		getFlow().setInstallCompleteListener(listener);
	}
}
