/*
 * A transition marked not long-running that passes itself to the flow when run and returns the
 * flow's next state.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddFromSoftwareCatalogTransition extends AbstractTransition {
    public AddFromSoftwareCatalogTransition(LauncherFlow flow, State origin, 
            ClientBlueprint blueprint) {
        super(flow, origin, false);
    }

	/**
	 * Declares no checked exceptions, so the flow's overload chosen here cannot declare any
	 * either, or this would not compile.
	 */
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}
}
