/*
 * Gate that shows the licenses still unaccepted for a plan and blocks progress until they are
 * accepted. The state to reach afterwards is chosen by whoever constructs this state and is passed
 * unchanged into the accept transition, so this gate can sit in front of different next steps.
 * Going back is the only other exit.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.transition.AcceptLicensesTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

/**
 * Shows licenses for the provided plan and requires acceptance before going forward.
 * 
 */
public class LicensesAcceptanceState extends AbstractState {

	/**
	 * The same set instance passed to the constructor is returned directly, so changes made by any
	 * holder of it are visible here.
	 */
	private final Set<LicenseBinding> unacceptedLicenses;
	private final ClientBlueprint blueprint;
	private final LauncherProvisioningPlan plan;
	private State nextState;

	public LicensesAcceptanceState( LauncherFlow flow, ClientBlueprint blueprint, Set<LicenseBinding> unacceptedLicenses, LauncherProvisioningPlan plan, State nextState ) {
		super( flow );
		this.blueprint = blueprint;
		this.unacceptedLicenses = unacceptedLicenses;
		this.plan = plan;
		this.nextState = nextState;
	}
	
	public Set<LicenseBinding> getUnacceptedLicenses() {
		return unacceptedLicenses;
	}
	
	public AcceptLicensesTransition viaAcceptLicense() {
		// The target stored at construction is reused for every transition built here.
		return new AcceptLicensesTransition( getFlow(), this, nextState );
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}	
	
	public LauncherProvisioningPlan getPlan() {
		return plan;
	}
}
