/*
 * A transition marked not long-running that carries a parent required-software entry to the flow.
 * The entry is not a constructor argument and stays null until setParentSoftware is called.
 * validate is not overridden, so a null entry still passes validation. Running the transition
 * returns the flow's next state.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;

import org.eclipse.core.runtime.IProgressMonitor;

public class ChangeRelatedSoftwareTransition extends AbstractTransition {
    
    private ClientBlueprintRequiredSoftware parentSoftware;

    public ChangeRelatedSoftwareTransition(LauncherFlow flow, State origin, ClientBlueprint blueprint) {
        super(flow, origin, false);
    }
    
    public void setParentSoftware(ClientBlueprintRequiredSoftware parentSoftware) {
        this.parentSoftware = parentSoftware;
    }
    
    public ClientBlueprintRequiredSoftware getParentSoftware() {
        return parentSoftware;
    }
    
    public State transition(IProgressMonitor monitor) {
        return getFlow().transition(this, monitor);
    }
}
