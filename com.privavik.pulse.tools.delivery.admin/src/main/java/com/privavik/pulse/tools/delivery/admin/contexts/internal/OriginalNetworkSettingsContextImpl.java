/*
 * Stores proxy entries, non-proxy hosts and a flag saying whether the settings were modified, each
 * under its own key in the inherited context data, so one step can record them and another read
 * them back; validate never fails.
 */
package com.privavik.pulse.tools.delivery.admin.contexts.internal;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.tools.delivery.admin.contexts.IOriginalNetworkSettingsContext;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class OriginalNetworkSettingsContextImpl extends TypedContext 
        implements IOriginalNetworkSettingsContext {

    private static final String PROXIES = "proxies"; 
    
    private static final String NON_PROXY_HOSTS = "non-proxy-hosts";
    
    private static final String MODIFIED = "were-modified";
    
    public IStatus validate() {
        return Status.OK_STATUS;
    }

    public IProxyData[] getProxies() {
        // Arrays are cast directly, so any other stored type throws ClassCastException here.
        return (IProxyData[])data.getData(PROXIES);
    }

    public void setProxies(IProxyData[] proxies) {
        data.setData(PROXIES, proxies);
    }

    public void setNonProxyHosts(String[] hosts) {
        data.setData(NON_PROXY_HOSTS, hosts);
    }

    public String[] getNonProxyHosts() {
        return (String[])data.getData(NON_PROXY_HOSTS);
    }
    
    public void setSettingsWereModified(boolean modified) {
        data.setData(MODIFIED, modified);
    }
    
    public boolean settingsWereModified() {
        // No entry means false, so the settings count as unmodified until
        // setSettingsWereModified(true) runs.
        Boolean modified = (Boolean)data.getData(MODIFIED);
        if (modified == null)
            return false;
        else
            return modified.booleanValue();
    }
}
