package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.DeleteProfileTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.OrphanProfileTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * State where the user is offered options to modify the installation.
 *
 */
public class AddRemoveSoftwareState extends AbstractState {

	/**
	 * The only data this state holds; the transitions below are given just the flow and this
	 * state.
	 */
	private final ClientBlueprint blueprint;

	public AddRemoveSoftwareState(LauncherFlow flow, ClientBlueprint blueprint) {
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
		// Removes the install from disk as well as the profile; compare viaOrphanProfile, which
		// keeps the files.
		return new DeleteProfileTransition(getFlow(), this);
	}
	
	/**
	 * Delete a local profile but avoid deleting anything on disk
	 */
	public OrphanProfileTransition viaOrphanProfile() {
		return new OrphanProfileTransition(getFlow(), this);
	}
	
	/**
	 * Go back to the previous state
	 */
	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
}
