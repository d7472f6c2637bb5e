/*
 * Builds a list of requirements to add to a blueprint under one target scope and passes itself to
 * the launcher flow. Callers add requirements one at a time with addSoftware and set the scope
 * with setTargetScope. The class has no validate override, so neither value is checked here.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SelectSoftwareToAddTransition extends AbstractTransition {

	/**
	 * Keeps the order of addSoftware calls and any duplicates.
	 */
	private List<ClientBlueprintRequirement> requiredCapabilities = new ArrayList<ClientBlueprintRequirement>();
	private ClientBlueprint blueprint;
	/**
	 * Null until setTargetScope is called.
	 */
	private ClientBlueprintRequirementScope scope;

	public SelectSoftwareToAddTransition(LauncherFlow flow, State state,
			ClientBlueprint blueprint) {
		super(flow, state, false);
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public void addSoftware(ClientBlueprintRequirement requirement) {
		requiredCapabilities.add(requirement);
	}

	/**
	 * Returns the live list, so changes made by the caller show up in the pending requirements.
	 */
	public List<ClientBlueprintRequirement> getPendingSoftware() {
		return requiredCapabilities;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public ClientBlueprintRequirementScope getTargetScope() {
		return scope;
	}

	public void setTargetScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

}
