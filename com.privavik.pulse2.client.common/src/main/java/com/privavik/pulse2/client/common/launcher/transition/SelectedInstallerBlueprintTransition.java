/*
 * Lets code set the chosen blueprint on any transition that implements it, without knowing its
 * concrete class.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface SelectedInstallerBlueprintTransition extends Transition {

	public void setBlueprint(ClientBlueprint blueprint);

}
