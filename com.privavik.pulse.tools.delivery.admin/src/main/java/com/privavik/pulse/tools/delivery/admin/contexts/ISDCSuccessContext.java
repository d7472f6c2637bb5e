/*
 * Declares a typed context that holds an admin dashboard, a set of connection settings and the
 * contents of a stats file as a byte array, each through a getter and setter pair.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

public interface ISDCSuccessContext extends ITypedContext {

	IAdminDashboard getDashboard();

	void setDashboard(IAdminDashboard dashboard);

	void setNetworkSettings(AbstractConnectionSettings networkSettings);

	AbstractConnectionSettings getNetworkSettings();
	
	void setStatsFile(byte[] contents);
	
	byte[] getStatsFile();
}
