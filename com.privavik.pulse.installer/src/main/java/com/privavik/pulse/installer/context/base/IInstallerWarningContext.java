package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * Problems that did not stop the installation, for the success page.
 */
public interface IInstallerWarningContext extends ITypedContext {

	void addWarning(IStatus warning);

	List<IStatus> getWarnings();

	boolean hasWarnings();
}
