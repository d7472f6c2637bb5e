/*
 * Holds editable copies of a snapshot's per-scope requirement sets, so requirements can be added
 * and removed without changing the snapshot it came from.
 */
package com.privavik.pulse2.client.common.provisioning.internal.services;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;

/**
 * A working copy of a snapshot that changes are made to before they are applied to a blueprint.
 */
public class ClientBlueprintPendingDeltas extends ClientBlueprintSnapshot {

	public ClientBlueprintPendingDeltas(ClientBlueprintSnapshot snapshot) {
		super(snapshot);
	}

	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException {
		// Every requirement in the scope is checked with equivalent before adding, so a scope
		// never gains a second equivalent requirement through this method.
		for (ClientBlueprintRequirement existing : getRequirementsByScope(scope))
			if (existing.equivalent(requirement))
				throw new ConflictingRequirementsException(requirement + " is already in the " + scope + " scope"); //$NON-NLS-1$ //$NON-NLS-2$
		getRequirementsByScope(scope).add(requirement);
	}

	public void removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
		// Drops every equivalent requirement in the scope; nothing happens if there are none.
		getRequirementsByScope(scope).removeIf(existing -> existing.equivalent(requirement));
	}
}
