package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

/**
 * The steps of the running sequence, for a container that shows them.
 */
public interface IStepsContext extends ITypedContext {
}
