/*
 * Holds the blueprint and the accepted profile changes for one step of the launcher flow, and
 * offers a way out of that step as a backgroundable-operation transition. Both values are set once
 * in the constructor. Every transition this state creates shares the flow passed to the
 * superclass, and that flow also supplies the backgroundable-aware callback.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class WorkspaceUpdateState extends AbstractState {
    private final IAcceptedProfileChanges acceptedChanges;
   private final ClientBlueprint clientBlueprint;

    public WorkspaceUpdateState(LauncherFlow flow, 
            ClientBlueprint clientBlueprint,
            IAcceptedProfileChanges acceptedChanges) {
        super(flow);
        this.clientBlueprint = clientBlueprint;
        this.acceptedChanges = acceptedChanges;
    }
    
    /**
     * Returns a new transition on every call, with this state as its origin and the same flow.
     */
    public BackgroundableOperationTransition viaBackgroundableOperation() {
        return new BackgroundableOperationTransition(getFlow(), this);
    }
    
    @Override
    public ClientBlueprint getBlueprint() {
       return clientBlueprint;
    }
    
    public IAcceptedProfileChanges getAcceptedChanges() {
        return acceptedChanges;
    }
    
    /**
     * Not stored on the state; it is fetched from the shared flow on each call.
     */
    public IBackgroundableOperationAware getBackgroundableAware() {
        return getFlow().getBackgroundableAware();
    }
}
