/*
 * A long-running transition that wraps a backgroundable operation chosen after construction.
 * setOperation must be called before the move counts as valid: validate returns an error status
 * while the operation is null and OK once any operation is set. Running it hands the transition to
 * the flow, which returns the next state.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BackgroundableOperationTransition extends AbstractTransition {
    /**
     * Null from construction until setOperation is called.
     */
    private BackgroundableOperation operation;

    public BackgroundableOperationTransition(LauncherFlow flow, State origin) {
        super(flow, origin, true);
	}
    
    public void setOperation(BackgroundableOperation operation) {
        this.operation = operation;
    }
    
    public BackgroundableOperation getOperation() {
        return operation;
    }

    public State transition(IProgressMonitor monitor) throws TransitionFailedException {
        return getFlow().transition(this, monitor);
    }
    
    @Override
    public IStatus validate() {
        if (operation == null) {
            return createInvalidStatus("Operation must be set before continuing.");
        }
        return Status.OK_STATUS;
    }
}
