/*
 * Collects non-fatal warning statuses in the order they arrive, under the instance lock. Readers
 * get a snapshot copy, so later additions never change a list already returned.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public class InstallerWarningContextImpl extends TypedContext implements IInstallerWarningContext {

	private final List<IStatus> warnings = new ArrayList<IStatus>();

	public synchronized void addWarning(IStatus warning) {
		warnings.add(warning);
	}

	public synchronized List<IStatus> getWarnings() {
		return new ArrayList<IStatus>(warnings);
	}

	public synchronized boolean hasWarnings() {
		return !warnings.isEmpty();
	}
}
