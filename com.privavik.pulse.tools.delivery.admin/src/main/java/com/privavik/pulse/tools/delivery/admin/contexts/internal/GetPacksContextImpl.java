/*
 * Passes the admin dashboard and the connection settings between steps that get packs, storing
 * each in the inherited context data under its own key. Each getter casts what the matching setter
 * last stored, and validate never reports a problem.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IGetPacksContext;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class GetPacksContextImpl extends TypedContext implements IGetPacksContext {

    private final static String DASHBOARD = "dashboard";
    /**
     * The two keys are distinct strings, so the dashboard and the settings never overwrite each
     * other.
     */
    private final static String NETWORK="network";
    
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public IAdminDashboard getDashboard() {
        return (IAdminDashboard)data.getData(DASHBOARD);
    }

    public void setDashboard(IAdminDashboard dashboard) {
        data.setData(DASHBOARD, dashboard);
    }

    public void setNetworkSettings(AbstractConnectionSettings settings) {
        data.setData(NETWORK, settings);
    }

    public AbstractConnectionSettings getNetworkSettings() {
        return (AbstractConnectionSettings)data.getData(NETWORK);
    }
}
