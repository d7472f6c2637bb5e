package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.machine.ISequenceMachine;

/**
 * The contexts one component (module, processor, container, page) declared.
 */
public interface IScopedContextProvider {

	/**
	 * @throws UndeclaredTypedContextException if the component did not declare the context
	 */
	<T> T getContext(Class<T> contextType);

	<T extends IContainer> T getContainer(Class<T> containerType);

	ISequenceMachine getSequenceMachine();

	/**
	 * A provider for a branch sequence that shares these contexts.
	 */
	IBaseContextProvider branchContext(Object branch, IContainer container, ISequenceMachine machine);
}
