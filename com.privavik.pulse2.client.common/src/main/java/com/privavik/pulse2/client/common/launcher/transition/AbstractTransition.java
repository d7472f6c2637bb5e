/*
 * Base class for launcher transitions: it keeps the flow that performs the move, the state the
 * move starts from and a long-running flag set at construction. Subclasses implement transition by
 * passing this to the flow. Each subclass repeats that call so the static type of this picks the
 * flow's overload for that class. validate accepts by default, and subclasses override it when
 * input must be set first.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class AbstractTransition implements Transition {
    /**
     * Not final so that initOrigin can replace the origin after construction.
     */
    private State origin;
    private final LauncherFlow flow;
    private final boolean isLongRunning;

    public AbstractTransition(LauncherFlow flow, State origin, boolean isLongRunning) {
        this.flow = flow;
        this.origin = origin;
        this.isLongRunning = isLongRunning;
    }

    public State getOrigin() {
        return origin;
    }
    
    protected IStatus createInvalidStatus(String message) {
        return CommonExecActivator.createErrorStatus(message);
    }
    
    protected LauncherFlow getFlow() {
        return flow;
    }

    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public boolean isLongRunning() {
        return isLongRunning;
    }
    
    public void initOrigin(State origin) {
        this.origin = origin;
    }
}
