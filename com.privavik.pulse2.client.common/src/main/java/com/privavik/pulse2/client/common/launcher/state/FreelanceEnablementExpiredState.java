/*
 * Notice that a freelance user enablement has expired: it exposes the blueprint and enablement for
 * display and offers only a back transition, so there is no forward path from here.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherUserEnablement;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class FreelanceEnablementExpiredState extends AbstractState {

	private final ClientBlueprint blueprint;
	private final LauncherUserEnablement enablement;

	public FreelanceEnablementExpiredState(LauncherFlow flow, ClientBlueprint blueprint, LauncherUserEnablement enablement ) {
		super( flow );
		this.enablement = enablement;
		this.blueprint = blueprint;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public LauncherUserEnablement getEnablement() {
		return enablement;
	}

	/**
	 * A fresh transition object is built on each call and is bound to this state.
	 */
	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}
}
