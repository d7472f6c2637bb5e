/*
 * Carries a PendingInvites object from its origin state into the flow. The blueprint it reports is
 * always the one held by those pending invites, not a separate field.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class ContinueInvitingUsersTransition extends AbstractTransition {

	private PendingInvites pendingInvites;
	
	public ContinueInvitingUsersTransition(LauncherFlow flow, State origin, PendingInvites pendingInvites) {
		super(flow, origin, true);
		this.pendingInvites=pendingInvites;
	}

	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}
	
	/**
	 * Reads through pendingInvites on every call, so a null pendingInvites from the constructor
	 * makes this throw NullPointerException.
	 */
	public ClientBlueprint getBlueprint() {
		return pendingInvites.getBlueprint();
	}

	public PendingInvites getPendingInvites() {
		return pendingInvites;
	}

}
