/*
 * Gathers error statuses in arrival order under the instance lock and hands out snapshot copies.
 * The failure point and the short description hold one value each, and every set replaces the
 * previous one.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class UnexpectedErrorContextImpl extends TypedContext implements IUnexpectedErrorContext {

	/**
	 * Only added to and copied, never cleared, so it keeps every error for the life of the
	 * context.
	 */
	private final List<IStatus> errors = new ArrayList<IStatus>();
	private String failurePoint;
	private String description;

	public synchronized void addError(IStatus status) {
		errors.add(status);
	}

	public synchronized List<IStatus> getErrors() {
		return new ArrayList<IStatus>(errors);
	}

	public void setFailurePoint(String failurePoint) {
		this.failurePoint = failurePoint;
	}

	public String getFailurePoint() {
		return failurePoint;
	}

	public void setSimpleErrorDescription(String description) {
		this.description = description;
	}

	public String getSimpleErrorDescription() {
		return description;
	}
}
