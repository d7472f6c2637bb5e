/*
 * Names one requirement and the scope it lives in, to be removed from the given blueprint by the
 * launcher flow. Callers set both through setSoftwareToRemove and setSoftwareScope. validate
 * rejects the request while either one is missing.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoveSoftwareFromBlueprintTransition extends AbstractTransition {

	private ClientBlueprint blueprint;
	private ClientBlueprintRequirement capability;
	private ClientBlueprintRequirementScope scope;

	public RemoveSoftwareFromBlueprintTransition(LauncherFlow flow,
			State state, ClientBlueprint blueprint) {
		super(flow, state, true);
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * Replaces any earlier choice, so only one requirement is removed per transition.
	 */
	public void setSoftwareToRemove(ClientBlueprintRequirement capability) {
		this.capability = capability;
	}

	public ClientBlueprintRequirement getSoftwareToRemove() {
		return capability;
	}

	public ClientBlueprintRequirementScope getSoftwareScope() {
		return scope;
	}

	public void setSoftwareScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		// A missing scope or requirement yields an ERROR status carrying the plugin id shown. With
		// both present, the base class validation decides.
		if (scope == null || capability == null)
			return new Status(IStatus.ERROR,
					"com.privavik.pulse2.client.common.exec",
					"Both scope and requirement are needed for removal.");
		return super.validate();
	}

}
