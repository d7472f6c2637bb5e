/*
 * Holds what the invite-others step needs: a ClientBlueprint and a ClientUser, both set after
 * construction, plus a BackgroundableOperation fixed at construction. transition passes the whole
 * object to LauncherFlow, which reads these values through the getters and returns the next State.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartInviteOthersTransition extends AbstractTransition {

	private ClientBlueprint blueprint;
	private ClientUser user;
	/**
	 * Final and assigned only in the constructor, so it cannot be swapped later; whatever was
	 * passed, including null, is what getPostValidationOperation returns.
	 */
	private final BackgroundableOperation postValidationOperation;

	public StartInviteOthersTransition(LauncherFlow flow,
			State currentState, BackgroundableOperation postValidationOperation) {
		super(flow, currentState, true);
		this.postValidationOperation = postValidationOperation;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}
	
	public ClientBlueprint getBlueprint() {
		return this.blueprint;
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
