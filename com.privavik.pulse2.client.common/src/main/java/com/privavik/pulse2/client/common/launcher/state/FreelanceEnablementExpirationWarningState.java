/*
 * Warns that a freelance user enablement is about to expire and lets the user either go back or
 * acknowledge the warning. The offline flag and the accepted profile changes are not used by the
 * state itself. They are carried along and handed to the acknowledge transition so the launch can
 * continue with them, while the blueprint and enablement are exposed for display.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.model.LauncherUserEnablement;
import com.privavik.pulse2.client.common.launcher.transition.AcknowledgeEnablementExpirationTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class FreelanceEnablementExpirationWarningState extends AbstractState {

	private final ClientBlueprint blueprint;
	private final LauncherUserEnablement enablement;
	private IAcceptedProfileChanges acceptedChanges;
	private boolean offline;

	public FreelanceEnablementExpirationWarningState(LauncherFlow flow, ClientBlueprint blueprint, LauncherUserEnablement enablement, boolean offline, IAcceptedProfileChanges acceptedChanges, FreelanceRequiredReason reason ) {
		super( flow );
		this.enablement = enablement;
		this.blueprint = blueprint;
		this.acceptedChanges = acceptedChanges;
		this.offline = offline;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public LauncherUserEnablement getEnablement() {
		return enablement;
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}
	
	public AcknowledgeEnablementExpirationTransition viaAcknowledgeExpiration() {
		// Each call builds a new transition from the offline flag and acceptedChanges reference
		// captured at construction, so later calls see the same values.
		return new AcknowledgeEnablementExpirationTransition( getFlow(), this, offline, acceptedChanges );
	}
}
