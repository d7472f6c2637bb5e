/*
 * Checked exception carrying an IStatus, which callers read through getStatus to learn the
 * failure's severity and message.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IStatus;

public class ProvisioningPlanningException extends Exception {

	private static final long serialVersionUID = -5029667810103460462L;
	private final IStatus status;
	
	public ProvisioningPlanningException(IStatus status,
			ClientBlueprint blueprint) {
		this.status = status;
	}
	
	public IStatus getStatus() {
		return status;
	}

}
