/*
 * Counterpart of catalog loading for an end-of-life warning. It keeps a realm id, a blueprint and
 * an offline flag and hands all three to the end-of-life warning load transition, or offers going
 * back. Set offline before calling viaLoadEOLWarningCatalog, since the transition copies the
 * flag's value when it is built.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadCatalogEOLWarningTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Loads catalog information for the end-of-life warning of the given realm.
 */
public class LoadingExplorerEOLWarningState extends AbstractState {

	private ClientBlueprint blueprint;
	private boolean offline = false;
	
	private int realmId; 
	
	public LoadingExplorerEOLWarningState( LauncherFlow flow, int realmId, ClientBlueprint blueprint ) {
		super( flow );
		this.realmId = realmId;
		this.blueprint = blueprint;
	}

	public LoadCatalogEOLWarningTransition viaLoadEOLWarningCatalog() {
		return new LoadCatalogEOLWarningTransition( getFlow(), this,  realmId, blueprint, offline );
	}

	public GoBackTransition viaGoBack() {
		return new GoBackTransition( getFlow(), this );
	}

	public boolean isOffline() {
		return offline;
	}
	
	public void setOffline( boolean offline ) {
		this.offline = offline;
		// The flow's offline setting is kept in step with this state's.
		getFlow().setOffline( offline );
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	
}
