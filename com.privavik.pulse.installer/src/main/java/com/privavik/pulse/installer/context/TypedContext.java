/*
 * Base of context classes. The provider calls init after construction to store the scoped provider
 * and value map, so both are still null inside constructors. validate reports OK unless
 * overridden.
 */
package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.exception.TypedContextInitException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base of context implementations: the values live in data.
 */
public abstract class TypedContext implements ITypedContext {

	protected IInstallerContextData data;
	protected IScopedContextProvider contexts;

	public void init(IScopedContextProvider contexts, IInstallerContextData data) throws TypedContextInitException {
		this.contexts = contexts;
		this.data = data;
	}

	public IStatus validate() {
		return Status.OK_STATUS;
	}
}
