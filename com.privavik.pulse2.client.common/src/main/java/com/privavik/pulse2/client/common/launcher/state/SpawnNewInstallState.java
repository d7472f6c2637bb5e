/*
 * Marks the step that starts a new install; it carries no data besides the flow, reports no
 * blueprint and offers only the spawn-new-install transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.SpawnNewInstallTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class SpawnNewInstallState extends AbstractState {

	public SpawnNewInstallState(LauncherFlow flow) {
		super(flow);
	}

	public SpawnNewInstallTransition viaSpawnNewInstall() {
		return new SpawnNewInstallTransition(getFlow(), this);
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

}
