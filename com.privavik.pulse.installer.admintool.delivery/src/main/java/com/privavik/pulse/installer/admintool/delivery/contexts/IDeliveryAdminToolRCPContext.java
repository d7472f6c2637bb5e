/*
 * A context contract for reading and writing the admin tool's auto-start choice.
 */
package com.privavik.pulse.installer.admintool.delivery.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

public interface IDeliveryAdminToolRCPContext extends ITypedContext {
	
	boolean shouldAutoStart();
	
	void setShouldAutoStart(boolean autoStart);
}
