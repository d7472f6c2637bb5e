/*
 * Launcher state offering choices for already installed candidate blueprints: launch as is, start
 * a new install, or, when allowed, upgrade offline. An offline upgrade needs the offline installer
 * bundle service to be enabled and the showUpgrade flag given at construction to be true. The
 * launch method bypasses transitions and performs a LAUNCH operation directly through the flow's
 * p2 bridge on the first candidate.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.internal.DelegateLauncherProgressMonitor;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.LaunchAsIsTransition;
import com.privavik.pulse2.client.common.launcher.transition.NewInstallTransition;
import com.privavik.pulse2.client.common.launcher.transition.OfflineBlueprintUpgradeTransition;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

public class BlueprintInstalledActionChoiceState extends AbstractState {
	
	private Set<ClientBlueprint> candidates;
	private boolean showUpgrade;
	
	public BlueprintInstalledActionChoiceState(LauncherFlow flow, Set<ClientBlueprint> candidates, boolean showUpgrade) {
		super(flow);
		this.candidates = candidates;
		this.showUpgrade = showUpgrade;
	}

	/**
	 * Returns null.
	 */
	public ClientBlueprint getBlueprint() {
		return null;
	}
	
	public Set<ClientBlueprint> getCandidates() {
		return this.candidates;
	}
	
	/**
	 * Return true if upgrade is allowed
	 */
	public boolean isUpgradeAllowed() {
		OfflineInstallerBundleService service = OfflineInstallerBundleService.getInstance();
		// False if either condition fails; for example, an enabled service with showUpgrade false
		// still gives false.
		if( !service.isEnabled() || !showUpgrade ) return false;
		else return true;
	}
	
	public OfflineBlueprintUpgradeTransition viaOfflineBlueprintUpgrade() {
		// Uses the same check as isUpgradeAllowed, so callers should check that first; otherwise
		// this throws IllegalStateException instead of building the transition.
		if( !isUpgradeAllowed() ) throw new IllegalStateException("not available");
		return new OfflineBlueprintUpgradeTransition(getFlow(), this, candidates);
	}
	
	public NewInstallTransition viaNewInstall() {
		return new NewInstallTransition(getFlow(), this);
	}
	
	public LaunchAsIsTransition viaLaunchAsIs() {
		return new LaunchAsIsTransition(getFlow(), this, candidates);
	}
	
	public void launch() throws ProvisioningPlanningException {
		// The null progress monitor discards progress reports, so this launch gives no progress
		// feedback.
		DelegateLauncherProgressMonitor monitor =  new DelegateLauncherProgressMonitor(new NullProgressMonitor());
		// Requires at least one candidate, since next() on an empty set's iterator throws
		// NoSuchElementException; with several candidates, the one chosen depends on the set's
		// iteration order.
		ClientBlueprint blueprint = this.candidates.iterator().next();
		getFlow().getP2Bridge().perform(getFlow().getUser(blueprint), getFlow().newUnresolvedPlan(LauncherOperation.LAUNCH, blueprint), 
				LauncherOperation.LAUNCH, getFlow().getPropertyScope(), false, monitor); 
	}
		
	public String getBlueprintTitle() {
		// Makes the same first-candidate choice as launch, but an empty set yields an empty title
		// instead of an exception.
		if( !this.candidates.isEmpty() )
			return this.candidates.iterator().next().getBranding().getTitle();
		else return "";
	}
}
