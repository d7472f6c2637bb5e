/*
 * Holds the set of candidate blueprints for an offline upgrade and the one chosen from them, then
 * hands itself to the launcher flow. A single candidate is chosen automatically. Otherwise a
 * caller picks one through setBlueprint before the flow runs.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class OfflineBlueprintUpgradeTransition extends AbstractTransition
		implements SelectedInstallerBlueprintTransition {

	private Set<ClientBlueprint> candidates;
	private ClientBlueprint blueprint;

	public OfflineBlueprintUpgradeTransition(LauncherFlow flow, State state,
			Set<ClientBlueprint> candidates) {
		super(flow, state, true);
		this.candidates = candidates;
		// With exactly one candidate, that candidate becomes the choice. With zero or several,
		// blueprint stays null until setBlueprint is called. A null set throws here on size().
		if( candidates.size() == 1 )
			this.blueprint = candidates.iterator().next();
	}

	public Set<ClientBlueprint> getCandidates() {
		return candidates;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

}
