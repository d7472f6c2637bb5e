/*
 * Holds a blueprint chosen after construction and passes itself to the flow. validate reports an
 * invalid status until a blueprint has been set, so whenever validation passes
 * getSelectedBlueprint returns a non-null value.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DisconnectedSelectBlueprintTransition extends AbstractTransition {

	private ClientBlueprint selectedBlueprint;
	
	public DisconnectedSelectBlueprintTransition(LauncherFlow flow, State origin) {
		super(flow, origin, true);
	}

	public ClientBlueprint getSelectedBlueprint() {
		return selectedBlueprint;
	}
	
	public void setSelectedBlueprint(ClientBlueprint blueprint) {
		this.selectedBlueprint=blueprint;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	/**
	 * Returns an error status with a user-facing message when nothing is selected. Any non-null
	 * blueprint passes, with no further checks.
	 */
	@Override
	public IStatus validate() {
		if (selectedBlueprint==null)
			return createInvalidStatus("A blueprint must be selected.");
		return Status.OK_STATUS;
	}
}
