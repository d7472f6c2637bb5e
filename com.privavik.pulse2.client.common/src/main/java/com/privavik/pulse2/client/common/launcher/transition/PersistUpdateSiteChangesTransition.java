/*
 * Collects update sites to add to and remove from a blueprint, then writes them into that
 * blueprint under one requirement scope. Callers queue sites with addNewUpdateSite and
 * removeExistingUpdateSite and set the scope. saveToBlueprint applies the queues and is separate
 * from transition, which passes this object to the launcher flow.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PersistUpdateSiteChangesTransition extends AbstractTransition {

	/**
	 * Both lists keep insertion order and duplicates. Nothing here clears them, so a second
	 * saveToBlueprint applies the same sites again.
	 */
	private List<ClientBlueprintUpdateSite> toAdd = new ArrayList<ClientBlueprintUpdateSite>();
	private List<ClientBlueprintUpdateSite> toRemove = new ArrayList<ClientBlueprintUpdateSite>();
	private ClientBlueprint blueprint;
	/**
	 * Used for every add and remove. It must be set before saveToBlueprint, which passes it on
	 * without checking.
	 */
	private ClientBlueprintRequirementScope scope;

	public PersistUpdateSiteChangesTransition(LauncherFlow flow, State state,
			ClientBlueprint blueprint) {
		super(flow, state, false);
		this.blueprint = blueprint;
	}

	public void setScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	public ClientBlueprintRequirementScope getScope() {
		return scope;
	}

	public void addNewUpdateSite(ClientBlueprintUpdateSite updateSite) {
		toAdd.add(updateSite);
	}

	public void removeExistingUpdateSite(ClientBlueprintUpdateSite updateSite) {
		toRemove.add(updateSite);
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public void saveToBlueprint() throws ConflictingRequirementsException,
			InvalidRequirementException, UnmodifiableScopeException {
		// Additions run before removals, so a site queued in both lists has its removal applied
		// last. An exception from the blueprint stops the loop, and sites already applied stay
		// applied because nothing here undoes them.
		for (ClientBlueprintUpdateSite site : toAdd) {
			blueprint.addRequirement(scope, site);
		}

		for (ClientBlueprintUpdateSite site : toRemove) {
			blueprint.removeRequirement(scope, site);
		}
	}
}
