package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The <code>Transition</code> interface describes the transition flow of 
 * the launcher statemachine. Each transition is an operation that generates
 * its destination state from its origin state.
 * 
 * If a transition is long running its transition method is called from an
 * asynchronous thread.
 */
public interface Transition {
	
	/**
	 * Get the origin state of the transition.
	 * @return the origin state of the transition.
	 */
    public State getOrigin();
    
    /**
     * Validate that this transition can be made
     *
     * @return status telling whether the transition can be performed.
     */
    public IStatus validate();
    
    /**
     * Perform the transition.
     * @param monitor progress monitor used to show progress of the transition
     * if the transition is long running (performed asynchronously).
     * @return the destination state of the transition.
     * @throws TransitionFailedException if the transition failed.
     */
    public State transition(IProgressMonitor monitor) 
    throws TransitionFailedException, ProvisioningPlanningException, BadUpdateSiteException;
    
    /**
     * @return Returns <code>true</code> whether the transition is long
     * running and should be performed asynchronously. Else
     * <code>false</code> is returned.
     */
    public boolean isLongRunning();
    
    /**
     * Initialize the transition origin. For state in which the
     * states are not created in the constructors.
     * 
     * This method is called after the transition is created.
     */
    public void initOrigin(State origin);
}
