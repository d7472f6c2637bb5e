/*
 * Holds what catalog loading needs (a delegate, an optional blueprint and an offline flag) and
 * builds the load transition from them, or a back transition. The offline flag defaults to false
 * and must be set before viaLoadCatalog is called, because the transition receives its current
 * value when it is constructed.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.ILoadCatalogDelegate;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadCatalogTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * Loads catalog information.
 */
public class LoadingCatalogState extends AbstractState {

	private ILoadCatalogDelegate delegate;
	private ClientBlueprint blueprint;
	private boolean offline = false;

	/**
	 * The blueprint is left null here; LoadingExplorerState uses this form.
	 */
	public LoadingCatalogState( LauncherFlow flow, ILoadCatalogDelegate delegate ) {
		super( flow );
		this.delegate = delegate;
	}
	
	public LoadingCatalogState( LauncherFlow flow, ILoadCatalogDelegate delegate, ClientBlueprint blueprint ) {
		super( flow );
		this.delegate = delegate;
		this.blueprint = blueprint;
	}

	public LoadCatalogTransition viaLoadCatalog() {
		return new LoadCatalogTransition( getFlow(), this,  delegate, blueprint, offline );
	}

	public GoBackTransition viaGoBack() {
		return new GoBackTransition( getFlow(), this );
	}

	public boolean isOffline() {
		return offline;
	}
	
	public void setOffline( boolean offline ) {
		this.offline = offline;
		// The flag is also pushed to the shared flow, which keeps the flow's setting in step with
		// this state's.
		getFlow().setOffline( offline );
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
}
