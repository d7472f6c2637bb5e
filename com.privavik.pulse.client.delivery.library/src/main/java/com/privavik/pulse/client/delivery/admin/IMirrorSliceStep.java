package com.privavik.pulse.client.delivery.admin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryable;

public interface IMirrorSliceStep {
	/**
	 * Runs this step against the given slice and reports the outcome as a status.
	 */
	public IStatus run(IQueryable<IInstallableUnit> slice);
}
