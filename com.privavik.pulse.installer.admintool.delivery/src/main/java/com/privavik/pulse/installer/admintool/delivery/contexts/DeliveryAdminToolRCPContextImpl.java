/*
 * A typed context that holds one flag: whether the admin tool should start automatically. The flag
 * is kept in the inherited data map under a single key, and validate always accepts.
 */
package com.privavik.pulse.installer.admintool.delivery.contexts;

import com.privavik.pulse.installer.context.TypedContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeliveryAdminToolRCPContextImpl extends TypedContext implements IDeliveryAdminToolRCPContext {

	private static final String AUTO_START = "AUTO_START";

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public boolean shouldAutoStart() {
		// There is no default here, unlike shouldLaunch in the other context, so
		// setShouldAutoStart must run before this is read. The success page's goForward does that.
		return (Boolean) data.getData(AUTO_START);
	}

	@Override
	public void setShouldAutoStart(boolean autoStart) {
		data.setData(AUTO_START, autoStart ? Boolean.TRUE : Boolean.FALSE);
	}
}
