/*
 * Holds the input for a launcher transition that leaves a change-related-software state. The
 * required software is given at construction, and the related-software selection and target scope
 * are set afterwards. Running the transition hands this whole object to the launcher flow, which
 * returns the next State.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.ChangeRelatedSoftwareState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class UpdateRelatedSoftwareTransition extends AbstractTransition {

	private Set<ClientBlueprintRequiredSoftware> parentSoftware;
	private Set<ClientBlueprintRelatedSoftware> relatedSoftware;
	private ClientBlueprintRequirementScope scope;

	public UpdateRelatedSoftwareTransition(LauncherFlow flow,
			ChangeRelatedSoftwareState origin, ClientBlueprint blueprint,
			Set<ClientBlueprintRequiredSoftware> parentSoftware) {
		super(flow, origin, false);
		this.parentSoftware = parentSoftware;
	}

	public Set<ClientBlueprintRequiredSoftware> getParentSoftware() {
		return parentSoftware;
	}

	public void setSelectedRelatedSoftware(
			Set<ClientBlueprintRelatedSoftware> relatedSoftware) {
		// Until this is called the selection is null, because the constructor does not set it; the
		// same holds for the target scope.
		this.relatedSoftware = relatedSoftware;
	}

	public Set<ClientBlueprintRelatedSoftware> getSelectedRelatedSoftware() {
		return relatedSoftware;
	}

	public ClientBlueprintRequirementScope getTargetScope() {
		return scope;
	}

	public void setTargetScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		// Passes itself to the flow so the flow can read the parent software, selection and scope;
		// any failure comes back as TransitionFailedException.
		return getFlow().transition(this, monitor);
	}
}
