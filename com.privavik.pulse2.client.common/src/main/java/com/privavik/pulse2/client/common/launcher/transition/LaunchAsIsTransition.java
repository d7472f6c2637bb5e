/*
 * Holds a set of candidate blueprints and the one chosen among them, then passes itself to the
 * flow, which reads the choice through getBlueprint.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class LaunchAsIsTransition extends AbstractTransition implements
		SelectedInstallerBlueprintTransition {

	private Set<ClientBlueprint> candidates;
	private ClientBlueprint blueprint;

	public LaunchAsIsTransition(LauncherFlow flow, State origin,
			Set<ClientBlueprint> candidates) {
		super(flow, origin, true);
		this.candidates = candidates;
		// A single candidate is preselected: {A} gives blueprint A, while {A, B} or an empty set
		// leave it null until setBlueprint is called. A null set throws NullPointerException here.
		if (this.candidates.size() == 1)
			this.blueprint = this.candidates.iterator().next();
	}

	public Set<ClientBlueprint> getCandidates() {
		return this.candidates;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public ClientBlueprint getBlueprint() {
		return this.blueprint;
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

}
