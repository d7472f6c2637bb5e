/*
 * Gathers a ClientBlueprint, a ClientUser and a BackgroundableOperation for the LauncherFlow;
 * transition hands this object to the flow, which reads them and returns the resulting State. The
 * blueprint and user come from setters after construction and are null until set, while the
 * operation is fixed when the object is built.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Transition to launch the team of one wizard for the configured blueprint.
 */
public class StartTeamOfOneTransition extends AbstractTransition {

	/**
	 * No setter exists, so a caller that needs a different operation must build a new transition.
	 */
	private final BackgroundableOperation postValidationOperation;
	private ClientBlueprint blueprint;
	private ClientUser user;

	public StartTeamOfOneTransition(LauncherFlow flow, State currentState,
			BackgroundableOperation postValidationOperation) {
		super(flow, currentState, true);
		this.postValidationOperation = postValidationOperation;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public BackgroundableOperation getPostValidationOperation() {
		return postValidationOperation;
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

}
