/*
 * A transition marked not long-running that carries a client blueprint, set once in the
 * constructor and read through getBlueprint, to the flow. Its transition method returns the flow's
 * next state and declares no checked exceptions.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddSoftwareToBlueprintTransition extends AbstractTransition {
	private ClientBlueprint blueprint;
	
	public AddSoftwareToBlueprintTransition(LauncherFlow manager, State origin, ClientBlueprint blueprint) {
	    super(manager, origin, false);
		this.blueprint = blueprint;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public State transition(IProgressMonitor monitor) {
        return getFlow().transition(this, monitor);
	}
}
