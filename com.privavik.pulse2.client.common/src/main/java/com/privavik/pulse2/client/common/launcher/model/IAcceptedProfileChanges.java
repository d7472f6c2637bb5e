package com.privavik.pulse2.client.common.launcher.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IAcceptedProfileChanges {

	/**
	 * Returns if there are any accepted software changes for the profile.
	 */
	public boolean hasAcceptedSoftwareChanges();

	/**
	 * Returns if managed software will be installed. Does not actually create
	 * the plan.
	 */
	public boolean hasAcceptedManagedSoftwareChanges();

	public boolean hasAcceptedSoftwareUpdates();

	/**
	 * Builds the plan for the accepted changes; includeUpdates decides whether accepted software
	 * updates are part of it.
	 */
	public abstract LauncherProvisioningPlan createUpdatePlan(boolean includeUpdates, IProgressMonitor monitor)
			throws CoreException;

	public abstract boolean hasAcceptedWorkspaceChanges();

	/**
	 * Reports the outcome as a returned status instead of throwing.
	 */
	public abstract IStatus applyWorkspaceUpdates(IProgressMonitor monitor);

}
