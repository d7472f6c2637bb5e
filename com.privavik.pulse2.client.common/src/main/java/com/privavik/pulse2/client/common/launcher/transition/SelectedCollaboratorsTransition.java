/*
 * Hands the pending invites, fixed at construction, to the launcher flow once collaborators have
 * been chosen. It adds no checks of its own.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;

import org.eclipse.core.runtime.IProgressMonitor;

public class SelectedCollaboratorsTransition extends AbstractTransition {

	/**
	 * There is no setter, so this reference stays the one passed to the constructor.
	 */
	private PendingInvites invites;

	public SelectedCollaboratorsTransition(LauncherFlow flow, State state,
			PendingInvites invites) {
		super(flow, state, true);
		this.invites = invites;
	}

	public PendingInvites getPendingInvites() {
		return invites;
	}

	/**
	 * Unlike the share transition, this one may report a TransitionFailedException.
	 */
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

}
