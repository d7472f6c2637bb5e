package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.DeleteProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.OrphanProfileTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * State where the user is informed a local client blueprint has been deleted.
 * They might want to orphan the deleted blueprint, or completely delete it from their system.
 * 
 *
 */
public class BlueprintDeletedAcceptanceState extends AbstractState {

	/**
	 * The deleted blueprint. The transitions read it through getBlueprint, since they only get the
	 * flow and this state.
	 */
	private final ClientBlueprint blueprint;

	public BlueprintDeletedAcceptanceState(LauncherFlow flow, ClientBlueprint blueprint) {
		super(flow);
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	/**
	 * Delete the local profile and install for the specified blueprint
	 */
	public DeleteProfileTransition viaDeleteProfile() {
		return new DeleteProfileTransition(getFlow(), this);
	}
	
	/**
	 * Delete a local profile but avoid deleting anything on disk
	 */
	public OrphanProfileTransition viaOrphanProfile() {
		// Leaves the installed files in place; viaDeleteProfile removes them too.
		return new OrphanProfileTransition(getFlow(), this);
	}
	
	/**
	 * Go back to the previous state
	 */
	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
}
