/*
 * Records the blueprint the user picked and whether to work offline. validate blocks the step
 * until a blueprint is chosen, after which the flow takes over.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SelectBlueprintTransition extends AbstractTransition {

	private ClientBlueprint selectedBlueprint;
	/**
	 * False unless setOffline(true) is called.
	 */
	private boolean offline;

	public SelectBlueprintTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public ClientBlueprint getSelectedBlueprint() {
		return selectedBlueprint;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public void setSelectedBlueprint(ClientBlueprint selectedBlueprint) {
		this.selectedBlueprint = selectedBlueprint;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		// A null selection gives an invalid status. Any non-null blueprint passes with no further
		// check here.
		if (selectedBlueprint == null)
			return createInvalidStatus("A blueprint must be selected.");
		return Status.OK_STATUS;
	}

}
