/*
 * Holds the pending invites for the step that sends invitations. It reads its blueprint from them
 * and offers going back or moving on to a backgroundable operation.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class SendInvitationState extends AbstractState {

	private PendingInvites pendingInvites;

	public SendInvitationState(LauncherFlow flow, PendingInvites pendingInvites) {
		super(flow);
		this.pendingInvites = pendingInvites;
	}

	public PendingInvites getPendingInvites() {
		return pendingInvites;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		// Throws NullPointerException if the state was built with null invites.
		return pendingInvites.getBlueprint();
	}

	public BackgroundableOperationTransition viaBackgroundableOperation() {
		return new BackgroundableOperationTransition(getFlow(), this);
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}

	/**
	 * Builds the same transition class from the same arguments as viaBackgroundableOperation.
	 */
	public BackgroundableOperationTransition viaPerformInvite() {
		return new BackgroundableOperationTransition(getFlow(), this);
	}

}
