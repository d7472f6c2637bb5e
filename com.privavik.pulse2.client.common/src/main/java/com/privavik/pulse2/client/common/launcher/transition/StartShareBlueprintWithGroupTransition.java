/*
 * Holds a ClientUser and a BackgroundableOperation for sharing a blueprint with a group; no
 * blueprint is stored here. transition passes this object to LauncherFlow, which reads these
 * values and returns the next State.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartShareBlueprintWithGroupTransition extends AbstractTransition {

	private ClientUser user;
	/**
	 * Fixed by the constructor and has no setter, so it must be supplied when the transition is
	 * created.
	 */
	private final BackgroundableOperation postValidationOperation;

	public StartShareBlueprintWithGroupTransition(LauncherFlow flow,
			State currentState, BackgroundableOperation postValidationOperation) {
		super(flow, currentState, true);
		this.postValidationOperation = postValidationOperation;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public void setUser(ClientUser user) {
		this.user = user;
	}
	
	public ClientUser getUser() {
		return this.user;
	}

	public BackgroundableOperation getPostValidationOperation() {
		return postValidationOperation;
	}
}
