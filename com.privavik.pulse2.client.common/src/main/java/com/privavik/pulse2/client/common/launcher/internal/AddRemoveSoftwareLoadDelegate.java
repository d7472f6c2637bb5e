/*
 * Fetches the software catalog for one blueprint and passes it on to the next launcher step.
 * perform stores the catalog in softwareRoot, and getNextState builds a
 * BlueprintSoftwareDetailsState from the blueprint and that catalog, so perform must run first.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.state.BlueprintSoftwareDetailsState;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class AddRemoveSoftwareLoadDelegate implements ILoadCatalogDelegate {

	private ClientBlueprint blueprint;
	private ClientCatalog softwareRoot = null;

	public AddRemoveSoftwareLoadDelegate(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public ClientCatalog getSoftwareRoot() {
		return softwareRoot;
	}

	/**
	 * Before perform has run, softwareRoot is still null and the new state receives null as its
	 * catalog.
	 */
	public State getNextState(LauncherFlow flow) {
		return new BlueprintSoftwareDetailsState(flow, getBlueprint(),
				getSoftwareRoot());
	}

	@Override
	public void perform(IProgressMonitor monitor) throws Exception {
		SubMonitor.convert(monitor).beginTask("Loading catalog", 100);
		softwareRoot = ClientCatalogServices
				.getCatalogForBlueprint(blueprint);
	}

}
