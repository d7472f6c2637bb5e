/*
 * Launcher state from which a blueprint is picked. It keeps the set of installed blueprints and a
 * server time offset exactly as given, and offers a select-blueprint transition or a go-back
 * transition. No single blueprint is chosen yet, so getBlueprint returns null.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public class BlueprintSelectionState extends AbstractState {

	private final Set<ClientBlueprint> installedBlueprints;
	private final long serverTimeOffset;

	public BlueprintSelectionState(LauncherFlow flow, 
			Set<ClientBlueprint> installedBlueprints, long serverTimeOffset) {
		
		super(flow);
		this.installedBlueprints = installedBlueprints;
		// Stored unchanged and only returned by getServerTimeOffset; no conversion is applied
		// here.
		this.serverTimeOffset = serverTimeOffset;
	}

	/**
	 * Is null
	 */
	public ClientBlueprint getBlueprint() {
		return null;
	}
	
	public SelectBlueprintTransition viaSelectBlueprint() {
		return new SelectBlueprintTransition(getFlow(), this);
	}
	
	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
	
	public Set<ClientBlueprint> getInstalledBlueprints() {
		return this.installedBlueprints;
	}
	
	public long getServerTimeOffset() {
		return this.serverTimeOffset;
	}
}
