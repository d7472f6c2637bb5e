/*
 * Launcher state carrying a blueprint and a client user. It offers a transition that accepts a
 * personal team for that user, or a go-back transition to the flow's previous state. Both objects
 * are fixed at construction and the getters return them unchanged.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AcceptTeamOfOneTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

/**
 * State where the user is asked to accept a personal team.
 *
 */
public class AcceptTeamOfOneState extends AbstractState {

	private final ClientBlueprint blueprint;
	private final ClientUser user;

	public AcceptTeamOfOneState(LauncherFlow flow, ClientBlueprint blueprint, ClientUser user) {
		super(flow);
		this.blueprint = blueprint;
		this.user = user;
	}

	public AcceptTeamOfOneTransition viaAcceptTeamOfOne() {
		// Only the user is passed explicitly; the transition receives this state as its source,
		// which also exposes the blueprint.
		return new AcceptTeamOfOneTransition(getFlow(), this, user);
	}

	/**
	 * Go back to the previous state
	 */
	public Transition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public ClientUser getUser() {
		return user;
	}
}
