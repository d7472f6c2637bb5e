/*
 * Declares a typed context that holds an array of proxy data, an array of non-proxy host names and
 * a flag for whether settings were modified. The flag's getter has no is or get prefix.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.installer.context.ITypedContext;

import org.eclipse.core.net.proxy.IProxyData;

public interface IOriginalNetworkSettingsContext extends ITypedContext {

	void setProxies(IProxyData[] proxies);

	IProxyData[] getProxies();

	void setNonProxyHosts(String[] nonProxyHosts);

	String[] getNonProxyHosts();

	void setSettingsWereModified(boolean settingsWereModified);

	boolean settingsWereModified();
}
