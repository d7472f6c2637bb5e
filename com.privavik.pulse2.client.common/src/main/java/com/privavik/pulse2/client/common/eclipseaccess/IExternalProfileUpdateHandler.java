package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

/**
 * Told of profile changes made outside the client's own flow (by p2 directly), before and after.
 */
public interface IExternalProfileUpdateHandler {

	/**
	 * @return a status that is not OK to refuse the change
	 */
	IStatus profileToBeUpdatedExternally(IProfileChangeRequest changeRequest, IProvisioningPlan plan);

	void profileUpdatedExternally(IProfileChangeRequest changeRequest, IProvisioningPlan plan, IStatus status, IProgressMonitor monitor);
}
