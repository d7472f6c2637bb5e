/*
 * Listener told which blueprint has finished installing.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface IInstallCompleteListener {
	void installationComplete(ClientBlueprint blueprint);
}
