/*
 * Keeps the dashboard, network settings and downloaded stats archive bytes under fixed string keys
 * in the inherited data store, and validate always reports OK. Each setter and getter pair shares
 * one key, and each getter casts what it reads. Storing null, as SDCSuccessDetailsJob does after
 * failing to read an archive, clears the cached stats so they are fetched again.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.ISDCSuccessContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * SDC success context
 */
public class SDCSuccessContextImpl extends TypedContext implements
		ISDCSuccessContext {

	private static final String STATS = "stats";
	private static final String DASHBOARD = "dashboard";
	private static final String NETWORK = "network";
	
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

	@Override
	public IAdminDashboard getDashboard() {
		return (IAdminDashboard) data.getData(DASHBOARD);
	}

	@Override
	public void setDashboard(IAdminDashboard dashboard) {
		data.setData(DASHBOARD, dashboard);		
	}

	@Override
	public void setNetworkSettings(AbstractConnectionSettings settings) {		
		data.setData(NETWORK, settings);
	}

	@Override
	public AbstractConnectionSettings getNetworkSettings() {
		return (AbstractConnectionSettings) data.getData(NETWORK);		
	}

	@Override
	public void setStatsFile(byte[] statsFile) {
		data.setData(STATS, statsFile);
	}

	@Override
	public byte[] getStatsFile() {
		return (byte[]) data.getData(STATS);
	}

}
