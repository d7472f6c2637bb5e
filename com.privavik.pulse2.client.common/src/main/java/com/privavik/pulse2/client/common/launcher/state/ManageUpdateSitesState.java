/*
 * Lets the update sites of a blueprint be edited and offers persisting those changes or going
 * back. The blueprint given at construction is both returned by getBlueprint and passed to the
 * persist transition, so both refer to the same object.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.PersistUpdateSiteChangesTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * State that allows to manage update sites of the client blueprint.
 */
public class ManageUpdateSitesState extends AbstractState {

	private ClientBlueprint blueprint;

	public ManageUpdateSitesState( LauncherFlow flow, ClientBlueprint blueprint ) {
		super( flow );
		this.blueprint = blueprint;
	}
	
	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}

	public PersistUpdateSiteChangesTransition viaPersistUpdateSiteChangesTransition() {
		return new PersistUpdateSiteChangesTransition( getFlow(), this, blueprint );
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
}
