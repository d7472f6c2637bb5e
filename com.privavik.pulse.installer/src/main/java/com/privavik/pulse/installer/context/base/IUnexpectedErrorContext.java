package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The errors that ended or broke the run, for the result and error modules.
 */
public interface IUnexpectedErrorContext extends ITypedContext {

	void addError(IStatus status);

	List<IStatus> getErrors();

	void setFailurePoint(String failurePoint);

	String getFailurePoint();

	void setSimpleErrorDescription(String description);

	String getSimpleErrorDescription();
}
