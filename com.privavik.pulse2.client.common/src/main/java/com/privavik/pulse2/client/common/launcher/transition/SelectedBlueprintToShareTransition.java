/*
 * Passes the pending invites, fixed at construction, to the launcher flow once a blueprint to
 * share has been selected.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.PendingInvites;

import org.eclipse.core.runtime.IProgressMonitor;

public class SelectedBlueprintToShareTransition extends AbstractTransition {

	private PendingInvites invites;

	public SelectedBlueprintToShareTransition(LauncherFlow flow, State state,
			PendingInvites invites) {
		super(flow, state, true);
		this.invites = invites;
	}

	public PendingInvites getPendingInvites() {
		return invites;
	}

	/**
	 * Declares no checked exception, so the flow's overload for this class throws none either.
	 */
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);

	}

}
