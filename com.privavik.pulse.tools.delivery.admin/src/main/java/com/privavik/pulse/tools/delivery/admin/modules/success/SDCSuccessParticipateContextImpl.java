/*
 * Holds the participant details entered on the form under one fixed key in the inherited data
 * store, and always reports a valid status.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.common.delivery.model.metrics.success.SDCSuccessParticipate;
import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessParticipateContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SDCSuccessParticipateContextImpl extends TypedContext implements
		ISDCSuccessParticipateContext {

	private static final String SUCCESS_PARTICIPATE = "success_participate";

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public void setSDCSuccessParticipate(SDCSuccessParticipate participate) {
		data.setData(SUCCESS_PARTICIPATE, participate);
	}

	@Override
	public SDCSuccessParticipate getSDCSuccessParticipate() {
		// The stored value is cast back to SDCSuccessParticipate, so anything else stored under
		// this key would fail the cast.
		return (SDCSuccessParticipate) data.getData(SUCCESS_PARTICIPATE);
	}

}
