package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.core.runtime.IStatus;

/**
 * The outcome of the last test of the network settings.
 */
public interface ISimpleNetworkSettingsTestResultsContext extends ITypedContext {

	IStatus getTestResult();

	void setTestResult(IStatus result);
}
