/*
 * Declares a typed context, marked alwaysAvailable through its ContextMeta annotation, that holds
 * an admin dashboard and a set of connection settings, each through its own getter and setter.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

@ContextMeta(alwaysAvailable = true)
public interface IGetPacksContext extends ITypedContext {

	IAdminDashboard getDashboard();

	void setDashboard(IAdminDashboard dashboard);

	void setNetworkSettings(AbstractConnectionSettings networkSettings);

	AbstractConnectionSettings getNetworkSettings();
}
