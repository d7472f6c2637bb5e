/*
 * Catalog-loading state created without a blueprint, so getBlueprint() returns null and the load
 * transition receives a null blueprint. It adds nothing else to its parent's behavior.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.ILoadCatalogDelegate;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

/**
 * Loads catalogs for the Explorer without a blueprint.
 * 
 */
public class LoadingExplorerState extends LoadingCatalogState {

	public LoadingExplorerState( LauncherFlow flow, ILoadCatalogDelegate delegate ) {
		super( flow, delegate );
	}
}
