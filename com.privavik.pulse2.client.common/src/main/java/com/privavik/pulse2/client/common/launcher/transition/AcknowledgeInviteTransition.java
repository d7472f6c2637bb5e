/*
 * A long-running transition that carries a client invitation, fixed at construction, and an action
 * for it that is set afterwards. The action is null until setAction is called. validate is not
 * overridden, so the base default reports OK whether or not an action has been set.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitationAction;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcknowledgeInviteTransition extends AbstractTransition {
    private ClientInvitation invite;
    /**
     * Left null by the constructor; only setAction fills it.
     */
    private ClientInvitationAction action;
    
	public AcknowledgeInviteTransition(LauncherFlow manager, State origin, ClientInvitation invite) {
		super(manager, origin, true);
		this.invite = invite;
	}

	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
        return getFlow().transition(this, monitor);
    }
	
	public ClientInvitation getInvite() {
		return invite;
	}
	
	public ClientInvitationAction getAction() {
        return action;
    }
	
	public void setAction(ClientInvitationAction action) {
        this.action = action;
    }
}
