/*
 * Signals the orphan profile step to the launcher flow and carries no data beyond what the base
 * class receives from the constructor.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class OrphanProfileTransition extends AbstractTransition {

	public OrphanProfileTransition(LauncherFlow flow, State state) {
		// Unlike most transitions here, this one passes false as the third base argument.
		super(flow, state, false);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

}
