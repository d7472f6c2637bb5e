/*
 * A long-running transition that carries a client user, fixed at construction and exposed through
 * getUser, from its origin state to the flow. Running it hands the whole transition to the flow
 * and returns the next state.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcceptTeamOfOneTransition extends AbstractTransition {

    private final ClientUser user;

    public AcceptTeamOfOneTransition(LauncherFlow flow, State state, ClientUser user) {
        super(flow, state, true);
        this.user = user;
    }
  
    public State transition(IProgressMonitor monitor) throws TransitionFailedException {
       return getFlow().transition(this, monitor);
    }
    
    public ClientUser getUser() {
       return user;
    }
}
