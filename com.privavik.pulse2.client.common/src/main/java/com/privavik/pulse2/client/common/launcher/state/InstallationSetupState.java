/*
 * Presents a provisioning plan so that the install and cache directories can be reviewed before
 * installation, then offers configuring the installation or going back. Every accessor delegates
 * to the plan, which makes the plan the single source of the blueprint, the directories, and
 * whether each directory is fixed.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.ConfigureInstallationTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

/**
 * Presents installation plan that allows to configure installation details before
 * running the installation.
 * 
 */
public class InstallationSetupState extends AbstractState {

	/**
	 * Every getter dereferences this field, so a null plan makes each of them throw
	 * NullPointerException.
	 */
	private LauncherProvisioningPlan plan;

	public InstallationSetupState( LauncherFlow flow, LauncherProvisioningPlan plan ) {
		super( flow );
		this.plan = plan;
	}
	
	/**
	 * Only the flow and this state are passed; the plan travels with the state.
	 */
	public ConfigureInstallationTransition viaConfigureInstallation() {
		return new ConfigureInstallationTransition( getFlow(), this );
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}
	
	public ClientBlueprint getBlueprint() {
		return plan.getBlueprint();
	}
	
	public LauncherProvisioningPlan getPlan() {
		return plan;
	}
	
	public File getInstallDir() {
		return plan.getInstallDir();
	}
	
	public File getCacheDir() {
		return plan.getCacheDir();
	}
	
	public boolean isInstallDirFixed() {
		return plan.isInstallDirFixed();
	}
	
	public boolean isCacheDirFixed() {
		return plan.isCacheDirFixed();
	}
}
