package com.privavik.pulse.installer.context;

import com.privavik.pulse.installer.exception.TypedContextInitException;

import org.eclipse.core.runtime.IStatus;

/**
 * A context shared by the modules and processors that declare it.
 */
public interface ITypedContext {

	void init(IScopedContextProvider contexts, IInstallerContextData data) throws TypedContextInitException;

	IStatus validate();
}
