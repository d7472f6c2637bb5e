/*
 * Base for background Eclipse jobs acting on one versioned model object, holding that object and
 * the dashboard, and passing the job name to Job.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractCommitActionJob extends Job {
	protected final VersionedModelObject modelObject;
	/**
	 * Starts empty rather than null, so subclasses can append to it or test it without a null
	 * check.
	 */
	protected String invalidPolicies = "";
	protected final IAdminDashboard dashboard;

	public AbstractCommitActionJob(VersionedModelObject modelObject,
			IAdminDashboard dashboard, String name) {
		super(name);
		this.modelObject = modelObject;
		this.dashboard = dashboard;
	}

}
