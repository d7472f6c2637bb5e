package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.machine.ISequenceMachine;

/**
 * The contexts of one sequence run; components see them through scopedContext.
 */
public interface IBaseContextProvider {

	void setContainer(IContainer container);

	IContainer getContainer();

	ISequenceMachine getSequenceMachine();

	IScopedContextProvider scopedContext(Object component);

	IScopedContextProvider scopedContext(Object component, String[] keyScopes);
}
